/*
 * RecyclerView ViewHolder whose whole item view is one TextView, kept in textView for binding.
 */
package app.ui;

import android.widget.TextView;

public final class TextViewHolder4 extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
   public final TextView textView;

   public TextViewHolder4(TextView textView) {
      super(textView);
      this.textView = textView;
   }
}

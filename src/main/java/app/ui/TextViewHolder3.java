/*
 * RecyclerView holder over a FrameLayout whose tag must already hold its TextView label; otherwise
 * the cast fails.
 */
package app.ui;

import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class TextViewHolder3 extends RecyclerView.ViewHolder {
    public final TextView label;

    public TextViewHolder3(FrameLayout itemView) {
        super(itemView);
        this.label = (TextView) itemView.getTag();
    }
}

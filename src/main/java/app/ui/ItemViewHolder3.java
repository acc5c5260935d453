/*
 * A plain RecyclerView view holder that only wraps its item view and binds no fields.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class ItemViewHolder3 extends RecyclerView.ViewHolder {
  public ItemViewHolder3(View view) {
    super(view);
  }
}

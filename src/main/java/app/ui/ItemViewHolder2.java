/*
 * A RecyclerView view holder that only wraps the given item view.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class ItemViewHolder2 extends RecyclerView.ViewHolder {
    public ItemViewHolder2(View itemView) {
        super(itemView);
    }
}

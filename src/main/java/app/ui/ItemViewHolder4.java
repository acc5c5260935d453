/*
 * Plain RecyclerView view holder that only wraps the given view and keeps no extra state.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class ItemViewHolder4 extends RecyclerView.ViewHolder {
    public ItemViewHolder4(View view) {
        super(view);
    }
}

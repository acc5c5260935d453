/*
 * Bare RecyclerView holder that only wraps an item view and keeps no references of its own.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class SimpleViewHolder2 extends RecyclerView.ViewHolder {
    public SimpleViewHolder2(View itemView) {
        super(itemView);
    }
}

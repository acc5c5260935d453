/*
 * RecyclerView holder over a LinearLayout whose tag must already hold a ProgressViewHolder;
 * otherwise the cast fails.
 */
package app.ui;

import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

public final class LayoutViewHolder extends RecyclerView.ViewHolder {
    public final ProgressViewHolder holder;

    public LayoutViewHolder(LinearLayout itemView) {
        super(itemView);
        this.holder = (ProgressViewHolder) itemView.getTag();
    }
}

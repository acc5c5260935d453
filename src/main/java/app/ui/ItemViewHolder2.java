package app.ui;

import android.view.View;

import app.recycler.BaseViewHolder;

/**
 * Adds nothing to `BaseViewHolder`. It only gives these rows a holder type of their own.
 */
public final class ItemViewHolder2 extends BaseViewHolder {
    public ItemViewHolder2(View itemView) {
        super(itemView);
    }
}

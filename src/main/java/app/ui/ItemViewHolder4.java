package app.ui;

import android.view.View;

import recycler.BaseViewHolder;

/**
 * Adds nothing to BaseViewHolder.
 */
public final class ItemViewHolder4 extends BaseViewHolder {
    public ItemViewHolder4(View view) {
        super(view);
    }
}

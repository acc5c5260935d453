package app.ui;

import android.view.View;

import app.ui.base.BaseViewHolder;

/**
 * Adds no fields or behavior to BaseViewHolder.
 */
public final class SimpleViewHolder2 extends BaseViewHolder {
    public SimpleViewHolder2(View itemView) {
        super(itemView);
    }
}

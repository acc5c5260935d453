package app.ui;

import android.widget.FrameLayout;

import widget.BaseViewHolder;

public final class ContactViewHolder extends BaseViewHolder {
    public final RowViews views;

    public ContactViewHolder(FrameLayout view) {
        super(view);
        // The view's tag must already hold a RowViews, or this cast throws.
        this.views = (RowViews) view.getTag();
    }
}

package app.ui;

import android.widget.FrameLayout;

import recycler.BaseViewHolder;

public final class FrameViewHolder extends BaseViewHolder {
    /**
     * The root's tag must already hold this row's ContactViews.
     */
    public final ContactViews item;public FrameViewHolder(FrameLayout root) { super(root); item = (ContactViews) root.getTag(); }
}

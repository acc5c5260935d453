package app.ui;

import android.widget.FrameLayout;

import app.recycler.BaseViewHolder;

/**
 * Row holder whose ProfileViewHolder comes from the view tag, which must already be set.
 */
public final class FrameViewHolder22 extends BaseViewHolder {
    public final ProfileViewHolder tagHolder;

    public FrameViewHolder22(FrameLayout frameLayout) {
        super(frameLayout);
        this.tagHolder = (ProfileViewHolder) frameLayout.getTag();
    }
}

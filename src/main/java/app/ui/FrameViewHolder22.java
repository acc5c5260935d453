/*
 * Wraps a frame row whose ProfileViewHolder was stored earlier in the row's tag.
 */
package app.ui;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

public final class FrameViewHolder22 extends RecyclerView.ViewHolder {
    public final ProfileViewHolder tagHolder;

    public FrameViewHolder22(FrameLayout frameLayout) {
        super(frameLayout);
        // The tag must already hold a ProfileViewHolder, or this cast fails.
        this.tagHolder = (ProfileViewHolder) frameLayout.getTag();
    }
}

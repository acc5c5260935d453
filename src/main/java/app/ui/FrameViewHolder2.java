/*
 * Wraps a friend row whose FriendRowViews were stored earlier in the row's tag.
 */
package app.ui;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

public final class FrameViewHolder2 extends RecyclerView.ViewHolder {
    public final FriendRowViews tagHolder;

    public FrameViewHolder2(FrameLayout row) {
        super(row);
        // The tag must already hold FriendRowViews, or this cast fails.
        this.tagHolder = (FriendRowViews) row.getTag();
    }
}

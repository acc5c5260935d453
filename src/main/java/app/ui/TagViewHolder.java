/*
 * Holder for a FrameLayout row that reads the row's AvatarViewTags from its tag, which must be set
 * before construction.
 */
package app.ui;

import android.widget.FrameLayout;

public final class TagViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
        public final AvatarViewTags tags;
        public TagViewHolder(FrameLayout row) {
            super(row);
            tags = (AvatarViewTags) row.getTag();
        }
    }

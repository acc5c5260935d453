package app.ui;

import android.widget.FrameLayout;

/**
 * The row's tag must already hold an AvatarViewTags when this runs.
 */
public final class TagViewHolder extends u1.i0_2 {
        public final AvatarViewTags tags;
        public TagViewHolder(FrameLayout row) {
            super(row);
            tags = (AvatarViewTags) row.getTag();
        }
    }

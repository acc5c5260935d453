/*
 * Immutable pair of a title TextView and an avatar ImageView, read back from a row's tag by
 * TagViewHolder.
 */
package app.ui;

import android.widget.ImageView;
import android.widget.TextView;

public final class AvatarViewTags {
        public final TextView title;
        public final ImageView avatar;

        public AvatarViewTags(TextView textView, ImageView imageView) {
            title = textView;
            avatar = imageView;
        }
    }

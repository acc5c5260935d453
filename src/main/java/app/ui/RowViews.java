/*
 * Groups an avatar view with title and subtitle text views, all set once in the constructor and
 * never reassigned.
 */
package app.ui;

import android.widget.TextView;

import com.melnobex.sdk.ui.AvatarView;

public final class RowViews {
    public final AvatarView avatar;
    public final TextView title;
    public final TextView subtitle;

    public RowViews(AvatarView avatar, TextView title, TextView subtitle) {
        this.avatar = avatar;
        this.title = title;
        this.subtitle = subtitle;
    }
}

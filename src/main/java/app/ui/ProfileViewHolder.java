/*
 * Immutable bundle of one item's avatar view, name label and root view, passed around as a unit so
 * callers reach all three through one reference.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import com.melnobex.sdk.ui.AvatarView;

public final class ProfileViewHolder {
    public final AvatarView avatarView;
    public final TextView nameView;
    public final View rootView;

    public ProfileViewHolder(AvatarView avatarView, TextView nameView, View rootView) {
        this.avatarView = avatarView;
        this.nameView = nameView;
        this.rootView = rootView;
    }
}

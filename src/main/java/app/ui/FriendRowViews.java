package app.ui;

import android.widget.TextView;

import com.melnobex.sdk.ui.AvatarView;

/**
 * The views of one notice row, kept as the row's tag so binding needs no lookups. primaryAction is
 * the answer button and secondaryAction the status text; binding shows one of the two.
 */
public final class FriendRowViews {
    public final AvatarView avatarView;
    public final TextView nameView;
    public final TextView subtitleView;
    public final TextView primaryAction;
    public final TextView secondaryAction;

    public FriendRowViews(AvatarView avatarView, TextView nameView, TextView subtitleView,
            TextView primaryAction, TextView secondaryAction) {
        this.avatarView = avatarView;
        this.nameView = nameView;
        this.subtitleView = subtitleView;
        this.primaryAction = primaryAction;
        this.secondaryAction = secondaryAction;
    }
}

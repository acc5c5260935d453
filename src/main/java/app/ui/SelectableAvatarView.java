/*
 * Clickable frame holding a centered 38 dp avatar for a profile in the directory selection search
 * view, with clicks going to ViewClickListener with code 5. setSelectedState fades the whole view
 * and rewrites its accessibility description to match.
 */
package app.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import app.auth.ViewClickListener;
import com.melnobex.sdk.ui.AvatarView;
import com.melnobex.sdk.ui.DirectorySelectionSearchView;
import app.chat2.ArgChecks;
import com.melnobex.host.R;

public final class SelectableAvatarView extends FrameLayout {
    public final AvatarView avatar;
    public final DirectorySelectionSearchView owner;

    public ProfileSnapshot item;
    public boolean selected;

    public SelectableAvatarView(DirectorySelectionSearchView owner, Context context) {
        super(context);
        this.owner = owner;
        setClickable(true);
        setFocusable(true);
        setForeground(context.getDrawable(R.drawable.bg_selectable_item));
        setOnClickListener(new ViewClickListener(5, this));
        avatar = new AvatarView(context, null);
        LayoutParams params = new LayoutParams(DirectorySelectionSearchView.dpToPx(context, 38),
                DirectorySelectionSearchView.dpToPx(context, 38));
        params.gravity = Gravity.CENTER;
        addView(avatar, params);
    }

    public static void setSelectedState(SelectableAvatarView avatarView, boolean value) {
        float alpha = value ? 0.42f : 1f;
        // Cancelling first stops a half-finished fade from competing with the new one, so quick
        // toggles end at 0.42 when selected or 1 when not.
        avatarView.animate().cancel();
        avatarView.animate().alpha(alpha).setDuration(160).setInterpolator(new DecelerateInterpolator()).start();
        ProfileSnapshot profile = avatarView.item;
        // Without a bound profile the description is left unchanged; otherwise one of two fixed
        // prefixes, chosen by value, is joined with the nickname.
        if (profile != null) {
            avatarView.setContentDescription(ArgChecks.concat(value ? "再次按删除键取消选择" : "取消选择", profile.nickname));
        }
    }

}

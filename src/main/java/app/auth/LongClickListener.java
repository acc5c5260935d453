/*
 * Routes a long press to an action on the screen or fragment chosen by mode (a more menu, avatar
 * options, a share chooser or a video action sheet), or runs a plain Runnable. It returns true for
 * every mode, so each long press counts as consumed.
 */
package app.auth;

import android.view.View;
import android.widget.Toast;

import com.melnobex.host.MyQrCodeActivity;
import com.melnobex.sdk.ui.PopoVideoPlayerActivity;

import java.util.concurrent.ExecutorService;

import app.ui.AvatarEditorActivity;
import app.ui.GroupInviteFragment;
import app.ui.ViewUtils;
import app.ui.VideoPlayerCallbacks;

/**
 * The target type depends on mode: 0 MyQrCodeActivity, 1 AvatarEditorActivity, 2 GroupInviteFragment,
 * 3 PopoVideoPlayerActivity, otherwise Runnable. A mismatched pair throws ClassCastException on
 * long press.
 */
public final class LongClickListener implements View.OnLongClickListener {
    public final int mode;
    public final Object target;

    public LongClickListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final boolean onLongClick(View view) {
        Object target = this.target;
        int mode = this.mode;
        switch (mode) {
            case 0:
                ExecutorService executorService = MyQrCodeActivity.EXECUTOR;
                ((MyQrCodeActivity)target).showMoreMenu();
                break;
            case 1:
                ((AvatarEditorActivity)target).showAvatarOptions();
                break;
            case 2:
                ((GroupInviteFragment)target).showShareChooser();
                break;
            case 3:
                PopoVideoPlayerActivity playerActivity = (PopoVideoPlayerActivity)target;
                // While an export runs, a toast from a string resource is shown instead of the
                // action sheet.
                if (((PopoVideoPlayerActivity)playerActivity).exporting) {
                    Toast.makeText(playerActivity, (int)2131821294, 0).show();
                } else {
                    // The sheet offers one action and is titled from a string resource. Its choice
                    // is handled by a VideoPlayerCallbacks bound to the same activity, and
                    // DeferredUiTask mode 4 later clears exporting through that object.
                    CharSequence[] actions = new CharSequence[]{((PopoVideoPlayerActivity)playerActivity).getString(2131821291)};
                    int title = (int)2131820722;
                    String titleStr = ((PopoVideoPlayerActivity)playerActivity).getString(title);
                    ViewUtils.showBottomActionSheet(playerActivity, actions, titleStr, new VideoPlayerCallbacks(playerActivity));
                }
                break;
            default:
                ((Runnable)target).run();
                break;
        }
        return true;
    }
}

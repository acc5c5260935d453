/*
 * Carries a boolean outcome back to the UI or to push state once earlier work ends, with mode
 * picking the target: a QR code screen, push alias binding, an avatar editor, a toggle callback or
 * the video player's export. In the screen modes the flag selects which of two string-resource
 * toasts is shown, and the UI is touched only while the activity is alive. Modes above 4 do
 * nothing.
 */
package app.auth;

import android.widget.Toast;

import com.melnobex.host.MyQrCodeActivity;
import com.melnobex.sdk.ui.PopoVideoPlayerActivity;

import java.util.concurrent.ExecutorService;

import app.ui.AvatarEditorActivity;
import app.ui.ToggleCallback;
import app.ui.VideoPlayerCallbacks;

public final class DeferredUiTask implements Runnable {
    public final int mode;
    public final Object target;
    public final boolean flag;

    public DeferredUiTask(int mode, Object target, boolean flag) {
        this.mode = mode;
        this.target = target;
        this.flag = flag;
    }

    /**
     * This overload always yields mode 1, and its String argument is ignored.
     */
    public DeferredUiTask(PushCallbacks target, boolean flag, String unused) {
        this.mode = 1;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        switch (mode) {
            case 0:
                ExecutorService executorService = MyQrCodeActivity.EXECUTOR;
                MyQrCodeActivity activity = (MyQrCodeActivity)this.target;
                if (!((MyQrCodeActivity)activity).isFinishing() && !((MyQrCodeActivity)activity).isDestroyed()) {
                    ((MyQrCodeActivity)activity).setBusy(false);
                    int msg = this.flag ? 2131820685 : 2131820684;
                    ((MyQrCodeActivity)activity).showToast(msg);
                }
                return;
            case 1:
                PushManager pushManager = ((PushCallbacks)this.target).owner;
                // aliasPending is cleared whatever the outcome. Only a true flag clears the stored
                // binding and, if the push config is valid, binds the alias again.
                pushManager.aliasPending = false;
                if (this.flag) {
                    PushManager.clearBinding(pushManager);
                    if (pushManager.config.isValid()) {
                        pushManager.bindAlias();
                    }
                    return;
                }
                return;
            case 2:
                AvatarEditorActivity editorActivity = (AvatarEditorActivity)this.target;
                // Besides the toast, the editor's save state is undone: saving is cleared and the
                // save button is re-enabled at full opacity.
                if (!((AvatarEditorActivity)editorActivity).isFinishing() && !((AvatarEditorActivity)editorActivity).isDestroyed()) {
                    ((AvatarEditorActivity)editorActivity).saving = false;
                    ((AvatarEditorActivity)editorActivity).saveButton.setEnabled(true);
                    ((AvatarEditorActivity)editorActivity).saveButton.setAlpha(1f);
                    int msg2 = this.flag ? 2131820708 : 2131820706;
                    ((AvatarEditorActivity)editorActivity).showToast(msg2);
                }
                return;
            case 3:
                ((ToggleCallback)this.target).onToggled(this.flag);
                return;
            case 4:
                // exporting is cleared even when the activity is destroyed; in that case only the
                // toast is skipped.
                PopoVideoPlayerActivity playerActivity = ((VideoPlayerCallbacks)this.target).activity;
                ((PopoVideoPlayerActivity)playerActivity).exporting = false;
                if (!((PopoVideoPlayerActivity)playerActivity).isDestroyed()) {
                    int msg3 = this.flag ? 2131821293 : 2131821292;
                    Toast.makeText(playerActivity, (int)msg3, 0).show();
                }
                return;
        }
    }
}

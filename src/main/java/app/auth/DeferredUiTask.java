package app.auth;

import android.widget.Toast;

import com.melnobex.host.MyQrCodeActivity;
import com.melnobex.sdk.ui.PopoVideoPlayerActivity;

import java.util.concurrent.ExecutorService;

import app.control.CameraControl;
import app.device.CameraDevice;
import app.device.MirrorTask;
import app.errors.CameraException;
import app.future.ErrorSink;
import app.holder.CameraHolder;
import app.ui.AvatarEditorActivity;
import app.ui.ToggleCallback;
import app.ui.VideoPlayerCallbacks;
import protocol.DispatchTask;
import protocol.ProtocolSession;
import protocol.SessionDispatcher;
import settings.InflateUtil;

/**
 * The type of target depends on mode: 0 MyQrCodeActivity, 1 PushCallbacks, 2 AvatarEditorActivity,
 * 3 ToggleCallback, 4 VideoPlayerCallbacks, 5 ProtocolSession, 6 CameraControl, otherwise
 * CameraHolder.
 */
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
     * Always mode 1; the String argument is not stored.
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
                // UI work is skipped once the activity is finishing or destroyed, since this can
                // run after the screen is gone.
                if (!((MyQrCodeActivity)activity).isFinishing() && !((MyQrCodeActivity)activity).isDestroyed()) {
                    ((MyQrCodeActivity)activity).setLoading(false);
                    // flag picks the success or the failure message.
                    int msg = this.flag ? 2131820685 : 2131820684;
                    ((MyQrCodeActivity)activity).showMessage(msg);
                }
                return;
            case 1:
                PushManager pushManager = ((PushCallbacks)this.target).owner;
                // The pending marker is cleared whatever the outcome.
                pushManager.aliasPending = false;
                // On failure the binding is left as is. On success it is cleared and rebound only
                // while the registration is still active.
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
                PopoVideoPlayerActivity playerActivity = ((VideoPlayerCallbacks)this.target).activity;
                ((PopoVideoPlayerActivity)playerActivity).exporting = false;
                if (!((PopoVideoPlayerActivity)playerActivity).isDestroyed()) {
                    int msg3 = this.flag ? 2131821293 : 2131821292;
                    Toast.makeText(playerActivity, (int)msg3, 0).show();
                }
                return;
            case 5:
                ProtocolSession session = (ProtocolSession)this.target;
                ((ProtocolSession)session).enabled = this.flag;
                // Enabling a session that is in state 2 also calls updateState(false); other
                // states only take the flag.
                if (this.flag && ((ProtocolSession)session).state == 2) {
                    ((ProtocolSession)session).updateState(false);
                }
                return;
            case 6:
                CameraControl control = (CameraControl)this.target;
                // If the state is unchanged nothing happens, so repeated calls neither re-dispatch
                // nor re-report.
                if (((CameraControl)control).active != this.flag) {
                    ((CameraControl)control).active = this.flag;
                } else {
                    return;
                }
                if (this.flag) {
                    // A start deferred while inactive is dispatched once on activation, and then
                    // the flag is cleared.
                    if (((CameraControl)control).pendingStart) {
                        SessionDispatcher dispatcher = ((CameraControl)control).dispatcher;
                        ((SessionDispatcher)dispatcher).getClass();
                        DispatchTask dispatchTask = new DispatchTask((SessionDispatcher)dispatcher, 0);
                        ((SessionDispatcher)dispatcher).executor.execute(dispatchTask);
                        ((CameraControl)control).pendingStart = false;
                    }
                } else {
                    ErrorSink errorSink = ((CameraControl)control).errorSink;
                    // Deactivation fails the waiting sink and drops it, so it is told at most
                    // once.
                    if (errorSink != null) {
                        CameraException exception = new CameraException("The camera control has became inactive.");
                        ((ErrorSink)errorSink).onError(exception);
                        ((CameraControl)control).errorSink = null;
                    }
                }
                return;
            default:
                CameraHolder cameraHolder = (CameraHolder)this.target;
                cameraHolder.getClass();
                int flags = InflateUtil.flags;
                CameraDevice device = ((CameraHolder)cameraHolder).camera.device;
                boolean mirrored = device.mirrored;
                boolean flag = this.flag;
                // The mirror task is posted only when the value actually changes.
                if (mirrored != flag) {
                    device.mirrored = flag;
                    MirrorTask mirrorTask = new MirrorTask(flag, 1);
                    device.handler.post(23, mirrorTask);
                }
                return;
        }
    }
}

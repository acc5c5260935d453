/*
 * Holds the app-wide record of the current direct call and its invite progress handle, and
 * receives both through the listener callbacks that init registers. Each call update posts a task
 * to the audio handler and starts or stops the foreground call service by state. It then either
 * hands the call to a live call activity on that activity's UI thread, or launches the activity
 * when none is alive and the call has not ended. Service, audio and launch steps depend on
 * appContext, so updates before init only reach an already-live activity.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;

import app.chat2.CallListener;
import app.chat2.CallState;
import app.chat2.DirectCall;
import app.chat2.DispatchTask3;
import app.chat2.ImFacade;
import app.chat2.ProgressCallback;
import com.melnobex.sdk.ui.CallForegroundService;
import com.melnobex.sdk.ui.PopoCallActivity;

import java.lang.ref.WeakReference;

/**
 * 全局单例，管理当前通话状态 + CallActivity 引用。
 */
public final class CallManager implements CallListener {

    public static final CallManager INSTANCE = new CallManager();

    /**
     * Null until init runs, and setCall skips the service and audio work while it is null.
     */
    public Context appContext;

    /** CallActivity 的弱引用，Activity 可能随时被销毁 */
    public WeakReference<PopoCallActivity> activityRef = new WeakReference<>(null);

    /** 当前通话 */
    public DirectCall call;
    /** 当前 invite 的进度句柄（ENDED 时清空） */
    public ProgressCallback invite;

    /**
     * Keeps the application context rather than the caller's, and registers the singleton so
     * onCallChanged and onProgressChanged feed setCall and setInvite.
     */
    public static synchronized void init(Context context) {
        INSTANCE.appContext = context.getApplicationContext();
        ImFacade.setGlobalListener(INSTANCE);
    }

    public synchronized void setCall(DirectCall call) {
        this.call = call;
        if (this.appContext != null) {
            Context applicationContext = appContext.getApplicationContext();
            AudioPlayer.INSTANCE.handler.post(new DispatchTask3(applicationContext, 12, call));
            // ENDED stops the service with the STOP action, while CONNECTING or ACTIVE start it
            // with the call's media kind; any other state leaves the service alone.
            if (call.state == CallState.ENDED) {
                appContext.stopService(new Intent(appContext, CallForegroundService.class)
                        .setAction("com.melnobex.sdk.calls.STOP"));
            } else if (call.state == CallState.CONNECTING || call.state == CallState.ACTIVE) {
                CallForegroundService.start(appContext, call.mediaKind, false);
            }
        }

        PopoCallActivity activity = this.activityRef.get();
        if (activity != null) {
            activity.runOnUiThread(new DispatchTask3(activity, 16, call));
        } else if (call.state != CallState.ENDED && appContext != null) {
            Intent intent = new Intent(appContext, PopoCallActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            appContext.startActivity(intent);
        }
        // The invite is dropped only after the ended call has been dispatched above.
        if (call.state == CallState.ENDED) {
            this.invite = null;
        }
    }

    public synchronized void setInvite(ProgressCallback invite) {
        this.invite = invite;
        // Unlike setCall, a missing activity here leads to no launch, and the handle just stays in
        // the field.
        PopoCallActivity activity = this.activityRef.get();
        if (activity != null) {
            activity.runOnUiThread(new DispatchTask3(activity, 17, invite));
        }
    }

    /** The call session's current call changed: see setCall. */
    @Override
    public void onCallChanged(DirectCall call) {
        setCall(call);
    }

    /** TRTC join parameters arrived: see setInvite. */
    @Override
    public void onProgressChanged(ProgressCallback joinParams) {
        setInvite(joinParams);
    }

}

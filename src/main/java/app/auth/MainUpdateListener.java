package app.auth;

import android.widget.Toast;

import com.melnobex.host.MainActivity;

import app.chat2.ErrorCallback;
import app.chat2.ErrorCode;
import app.chat2.ProtocolException;

public final class MainUpdateListener implements ErrorCallback {

    public final MainActivity activity;

    public MainUpdateListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onError(ProtocolException error) {
        activity.redirectPending = false;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (error != null) {
            // 非取消导致的错误才提示。
            if (activity.pendingHostMessage != null && ErrorCode.CANCELLED != error.code) {
                Toast.makeText(activity, 2131820596,
                        Toast.LENGTH_SHORT).show();
            }
            return;
        }
        PushManager pushManager = LoginSessionManager.getInstance(activity).messageStore;
        pushManager.requestNotificationPermission(activity);
        activity.processPendingHostClick();
    }
}

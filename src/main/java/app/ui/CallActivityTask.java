/*
 * Runnable posted against a call screen: kind 0 shows message as a short toast, and any other kind
 * closes the screen only if its current call has id message and state ENDED.
 */
package app.ui;

import android.widget.Toast;

import app.chat2.CallState;
import app.chat2.DirectCall;
import com.melnobex.sdk.ui.PopoCallActivity;

/**
 * 通话界面上的延迟任务：kind 0 以 Toast 显示 {@code message}；否则在 id 为 {@code message} 的通话已结束时关闭界面。
 */
public final class CallActivityTask implements java.lang.Runnable {
    public final int kind;
    public final PopoCallActivity activity;
    public final String message;

    public CallActivityTask(PopoCallActivity activity, String message, int kind) { this.kind = kind; this.activity = activity; this.message = message; }

    @Override public final void run() {
        if (kind == 0) { Toast.makeText(activity, message, Toast.LENGTH_SHORT).show(); return; }
        // The id match keeps a task queued for one call from closing a screen that has since
        // switched to another call.
        DirectCall call = activity.callInfo; if (call != null && call.id.equals(message) && call.state == CallState.ENDED) activity.finish();
    }
}

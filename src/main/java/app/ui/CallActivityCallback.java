/*
 * Reacts to the result of a call operation on a PopoCallActivity, with the kind passed at
 * construction choosing the reaction. Kinds 0 to 3, 8 and 9 finish the activity whether or not an
 * error arrived. Kinds 4 and 7 stop CallForegroundService and show the error, but only when there
 * is an error. Kinds 5, 6 and every other value show the error when present and do nothing
 * otherwise. The activity is shared by all kinds, and each call of onError runs exactly one
 * branch.
 */
package app.ui;

import android.content.Intent;

import app.chat2.ErrorCallback;
import app.chat2.ProtocolException;
import com.melnobex.sdk.ui.CallForegroundService;
import com.melnobex.sdk.ui.PopoCallActivity;

public final class CallActivityCallback implements ErrorCallback {
    public final int kind;
    public final PopoCallActivity activity;

    public CallActivityCallback(PopoCallActivity popoCallActivity, int i) {
        this.kind = i;
        this.activity = popoCallActivity;
    }

    @Override
    public final void onError(ProtocolException protocolException) {
        PopoCallActivity popoCallActivity = this.activity;
        switch (this.kind) {
            case 0:
                int i = PopoCallActivity.NO_FLAGS;
                // Finishing does not depend on the error, so this kind closes the screen on
                // success and on failure alike.
                popoCallActivity.finish();
                return;
            case 1:
                int i2 = PopoCallActivity.NO_FLAGS;
                popoCallActivity.finish();
                return;
            case 2:
                int i3 = PopoCallActivity.NO_FLAGS;
                popoCallActivity.finish();
                return;
            case 3:
                int i4 = PopoCallActivity.NO_FLAGS;
                popoCallActivity.finish();
                return;
            case 4:
                int i5 = PopoCallActivity.NO_FLAGS;
                popoCallActivity.getClass();
                // A null error leaves the service running and the screen unchanged.
                if (protocolException != null) {
                    int i6 = CallForegroundService.DEFAULT_VALUE;
                    // Context.stopService stops the service named by the intent's component; the
                    // STOP action string travels on the same intent. Stopping happens before
                    // showError, so the error is shown after the service has been asked to stop.
                    popoCallActivity.stopService(new Intent(popoCallActivity, CallForegroundService.class).setAction("com.melnobex.sdk.calls.STOP"));
                    popoCallActivity.showError(protocolException);
                    return;
                }
                return;
            case 5:
                int i7 = PopoCallActivity.NO_FLAGS;
                // Only the error is reported; unlike kinds 4 and 7, the foreground service is left
                // alone.
                if (protocolException != null) {
                    popoCallActivity.showError(protocolException);
                    return;
                } else {
                    popoCallActivity.getClass();
                    return;
                }
            case 6:
                int i8 = PopoCallActivity.NO_FLAGS;
                if (protocolException != null) {
                    popoCallActivity.showError(protocolException);
                    return;
                } else {
                    popoCallActivity.getClass();
                    return;
                }
            case 7:
                int i9 = PopoCallActivity.NO_FLAGS;
                popoCallActivity.getClass();
                if (protocolException != null) {
                    int i10 = CallForegroundService.DEFAULT_VALUE;
                    popoCallActivity.stopService(new Intent(popoCallActivity, CallForegroundService.class).setAction("com.melnobex.sdk.calls.STOP"));
                    popoCallActivity.showError(protocolException);
                    return;
                }
                return;
            case 8:
                int i11 = PopoCallActivity.NO_FLAGS;
                popoCallActivity.finish();
                return;
            case 9:
                int i12 = PopoCallActivity.NO_FLAGS;
                popoCallActivity.finish();
                return;
            default:
                // Every unlisted kind behaves like kinds 5 and 6.
                int i13 = PopoCallActivity.NO_FLAGS;
                if (protocolException != null) {
                    popoCallActivity.showError(protocolException);
                    return;
                } else {
                    popoCallActivity.getClass();
                    return;
                }
        }
    }
}

/*
 * Handles the failure path on the session's handler, and only while the token still equals the
 * session generation. It resets the sent flag for the failed action, reports the error under a
 * "call."-prefixed tag, and then passes the same error to the callback.
 */
package app.chat2;

public final class ErrorTask implements Runnable {
    public final SessionListener listener;
    public final int token;
    public final boolean clearsState;
    public final String action;
    public final ProtocolException error;
    public final boolean notify;
    public final ErrorCallback callback;

    public ErrorTask(
            SessionListener listener,
            int token, boolean clearsState, String action,
            ProtocolException error, boolean notify, ErrorCallback callback) {
        this.listener = listener;
        this.token = token;
        this.clearsState = clearsState;
        this.action = action;
        this.error = error;
        this.notify = notify;
        this.callback = callback;
    }

    @Override
    public void run() {
        CallSession active = listener.session;
        // Failures from an earlier generation are dropped without being reported or passed to the
        // callback.
        if (token == active.generation) {
            if (clearsState) {
                active.pendingCancel = null;
            }
            if ("pulse".equals(action)) {
                active.pulseSent = false;
            }
            if ("heartbeat".equals(action)) {
                active.heartbeatSent = false;
            }
            // Unlike the success path, "confirm" and "credentials" reset their own flags here, and
            // "receive" resets nothing.
            if ("confirm".equals(action)) {
                active.confirmSent = false;
            }
            if ("credentials".equals(action)) {
                active.credentialsSent = false;
            }
            // For the action "pulse" the tag is "call.pulse". The notify flag is passed through
            // unchanged.
            active.reportError(error, "call.".concat(action), notify);
            if (callback != null) {
                callback.onError(error);
            }
        }
    }
}

/*
 * Applies a successful call result on the session's handler, and only while the token still equals
 * the session generation. It resets the flags that belong to the finished action, merges the
 * returned snapshot into the session, and then signals the callback with a null error.
 */
package app.chat2;

public final class AckTask implements Runnable {
    public final SessionListener listener;
    public final int token;
    public final boolean clearsState;
    public final String action;
    public final CallSnapshot snapshot;
    public final ErrorCallback callback;

    public AckTask(
            SessionListener listener,
            int token, boolean clearsState, String action,
            CallSnapshot snapshot, ErrorCallback callback) {
        this.listener = listener;
        this.token = token;
        this.clearsState = clearsState;
        this.action = action;
        this.snapshot = snapshot;
        this.callback = callback;
    }

    @Override
    public void run() {
        CallSession active = listener.session;
        // A token that does not match means the session generation has changed since the request
        // was made. The whole result is then ignored, including the callback.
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
            // A completed "receive" clears the answered-elsewhere flag, the call info and the
            // credentials-sent flag together.
            if ("receive".equals(action)) {
                active.answeredElsewhere = false;
                active.callInfo = null;
                active.credentialsSent = false;
            }
            CallSession.applySnapshot(active, snapshot);
            if (callback != null) {
                // A null error is how success is reported through the shared error callback.
                callback.onError(null);
            }
        }
    }
}

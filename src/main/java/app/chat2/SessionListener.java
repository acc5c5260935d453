/*
 * Receives the outcome of a call request and posts it to the session's handler. A failure becomes
 * an ErrorTask and a result becomes an AckTask. Each task carries the token, action and flags
 * captured here, so it can check the generation and reset the right flags.
 */
package app.chat2;

public final class SessionListener implements ResultCallback2 {
    public final CallSession session;
    public final int token;
    public final boolean clearsState;
    public final String action;
    public final ErrorCallback callback;
    public final boolean notify;

    public SessionListener(
            CallSession session,
            int token, boolean clearsState, String action,
            ErrorCallback callback, boolean notify) {
        this.session = session;
        this.token = token;
        this.clearsState = clearsState;
        this.action = action;
        this.callback = callback;
        this.notify = notify;
    }

    @Override
    public void onFailure(ProtocolException error) {
        ErrorTask task = new ErrorTask(this,token,clearsState,action,error,notify,callback);
        session.runOnHandler(task);
    }

    @Override
    public void onResult(CallSnapshot snapshot) {
        AckTask task = new AckTask(this,token,clearsState,action,snapshot,callback);
        session.runOnHandler(task);
    }
}

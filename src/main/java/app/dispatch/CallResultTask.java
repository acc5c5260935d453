package app.dispatch;

import app.chat2.CallSession;
import app.chat2.CallSnapshot;
import app.chat2.DispatchTask;
import app.chat2.ErrorCallback;
import app.chat2.ProtocolException;
import app.chat2.ResultCallback2;

/**
 * Reply listener of the call requests that start a call on this device: kind 6 calls/create (the
 * callback is the chat screen's ActionCallback), kind 7 calls/receive (a CallbackWrapper of the call
 * push queue). Both outcomes go to the session thread as app.chat2.DispatchTask kinds 0/1 (create)
 * or 2/3 (receive), which drop them when the session moved on to a newer generation.
 */
public final class CallResultTask implements ResultCallback2 {
    public final CallSession session;
    public final int generation;
    public final ErrorCallback callback;
    public final int kind;

    public CallResultTask(CallSession session, int generation, ErrorCallback callback, int kind) {
        this.session = session;
        this.generation = generation;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void onResult(CallSnapshot result) {
        session.runOnHandler(new DispatchTask(this, generation, result, callback, kind == 6 ? 0 : 2));
    }

    @Override
    public void onFailure(ProtocolException exception) {
        session.runOnHandler(new DispatchTask(this, generation, exception, callback, kind == 6 ? 1 : 3));
    }
}

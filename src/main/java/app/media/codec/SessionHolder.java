package app.media.codec;

import app.auth.CallbackTask;
import app.chat2.CallSession;
import app.chat2.CallSnapshot;
import app.chat2.ProtocolException;
import app.chat2.ResultCallback2;

/**
 * Reply listener of a call's "connected" report: the outcome goes to the session thread as
 * app.auth.CallbackTask kind 1 (applied) or 2 (failed), tagged with the generation it was sent in.
 */
public final class SessionHolder implements ResultCallback2 {
    public final CallSession owner;
    public final int generation;

    public SessionHolder(CallSession owner, int generation) {
        this.owner = owner;
        this.generation = generation;
    }

    @Override
    public void onResult(CallSnapshot result) {
        owner.runOnHandler(new CallbackTask(this, generation, result, 1));
    }

    @Override
    public void onFailure(ProtocolException exception) {
        owner.runOnHandler(new CallbackTask(this, generation, exception, 2));
    }
}

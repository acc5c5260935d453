package app.chat2;

/**
 * The timed work of a CallSession, run on its handler thread; kind picks it: 0 the current state's
 * deadline passed, 1 the IM session was reset (ImFacade.reset), 2 pulse tick, 3 heartbeat tick,
 * 4 retry of the "connected" report.
 */
public final class CallTimerTask implements Runnable {
    public final CallSession session;
    public final int kind;

    public CallTimerTask(CallSession session, int kind) {
        this.session = session;
        this.kind = kind;
    }

    @Override
    public void run() {
        CallSession session = this.session;
        switch (kind) {
            case 0:
                session.onDeadline();
                return;
            case 1: {
                // Everything in flight belongs to the old session: drop it, and end a live call here,
                // since its signalling can no longer reach the server.
                DirectCall call = session.currentCall;
                session.reset();
                session.answeredElsewhere = false;
                session.callInfo = null;
                if (call != null && call.state != CallState.ENDED) {
                    session.endLocally(call, "session_ended");
                }
                return;
            }
            case 2: {
                DirectCall call = session.currentCall;
                if (!CallSession.isLive(call) || call.state == CallState.ACTIVE) {
                    return;
                }
                // One pulse at a time: a tick while the last one is unanswered sends nothing.
                if (!session.pulseSent && session.sendUpkeep("pulse")) {
                    session.pulseSent = true;
                }
                if (call.state == CallState.CONNECTING && session.mediaConnected) {
                    session.sendConnected();
                }
                session.handler.postDelayed(this, session.pulseIntervalMs);
                return;
            }
            case 3: {
                DirectCall call = session.currentCall;
                if (!CallSession.isLive(call) || call.state != CallState.ACTIVE) {
                    return;
                }
                if (!session.heartbeatSent && session.sendUpkeep("heartbeat")) {
                    session.heartbeatSent = true;
                }
                session.handler.postDelayed(this, session.heartbeatIntervalMs);
                return;
            }
            default:
                session.sendConnected();
                return;
        }
    }
}

package app.chat2;

/**
 * One call reply of /app/sdk/calls/* as ResponseParser kind 0 reads it: the call, the server's
 * clock and upkeep intervals from "control", and the TRTC join parameters ("trtc"), null until the
 * server hands them out. CallSession.applySnapshot takes it in.
 */
public final class CallSnapshot {
    public final DirectCall call;
    /** control.server_time: the server's clock when it answered, for the local clock offset. */
    public final long serverTime;
    /** control.pulse_interval_ms: how often a device still setting the call up sends "pulse". */
    public final long pulseIntervalMs;
    /** control.heartbeat_interval_ms: how often a device in an active call sends "heartbeat". */
    public final long heartbeatIntervalMs;
    /** TRTC join parameters of this call (the ProgressCallback 6-argument form), or null. */
    public final ProgressCallback credentials;

    public CallSnapshot(DirectCall call, long serverTime, long pulseIntervalMs, long heartbeatIntervalMs,
            ProgressCallback credentials) {
        this.call = call;
        this.serverTime = serverTime;
        this.pulseIntervalMs = pulseIntervalMs;
        this.heartbeatIntervalMs = heartbeatIntervalMs;
        this.credentials = credentials;
    }
}

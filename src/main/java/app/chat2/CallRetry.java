package app.chat2;

/**
 * A request retry waiting for a fresh auth session: the change batch it joined, started by
 * ChatClient.startCall (not a phone call).
 */
public final class CallRetry {
    public final ChangeAccumulator batch;

    public CallRetry(ChangeAccumulator batch) {
        this.batch = batch;
    }
}

package app.chat2;

/**
 * One progress value for a listener registered with the client (TaskDispatcher 26): delivered
 * only while the listener's latest registration is token and the client's progress epoch is
 * still epoch.
 */
public final class Span {
    public final ProgressListener callback;
    public final long token;
    public final long epoch;
    public final int value;

    public Span(ProgressListener callback, long token, long epoch, int value) {
        this.callback = callback;
        this.token = token;
        this.epoch = epoch;
        this.value = value;
    }
}

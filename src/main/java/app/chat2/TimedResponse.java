package app.chat2;

/**
 * A timeout registered with the client (TaskDispatcher 25): it fires only while its callback's
 * latest registration is token and the client's timeout epoch is still epoch.
 */
public final class TimedResponse {
    /** Hears that the registered wait ran out. */
    public interface Callback {
        void onTimeout();
    }

    public final Callback callback;
    public final long token;
    public final long epoch;

    public TimedResponse(Callback callback, long token, long epoch) {
        this.callback = callback;
        this.token = token;
        this.epoch = epoch;
    }
}

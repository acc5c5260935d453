package app.chat2;

/**
 * A callback registered with the client for the answers of pending requests. ActionTask 2 hands it
 * a result or a failure only while it belongs to the client's current connection generation, is
 * still active and has not been closed; the flags change under the client's lock.
 */
public final class CallbackRegistration {
    public final long generation;
    public final Listener callback;
    public boolean active = true;
    public boolean closed;

    public CallbackRegistration(long generation, Listener callback) {
        this.generation = generation;
        this.callback = callback;
    }

    /** Hears the answer of one request: its result, or the failure (the other is null). */
    public interface Listener {
        void deliver(PendingRequest request, Object result, ProtocolException failure);
    }
}

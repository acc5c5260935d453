package app.chat2;

import app.auth.ResponseFrame;
import app.session.SessionTask;

/**
 * Per-subscription state. id, channel and client are fixed at construction, while session,
 * sequence and the flags are open to change.
 */
public final class Subscription {
    public final long id;
    /** The user summary the update sends (current-user update role). */
    public final app.auth.User channel;
    public final ResponseFrame client;
    public SessionTask session;
    public long sequence;
    public boolean ready;
    public boolean closed;
    public boolean paused;
    public int retryCount;
    public CancellableRequest lastState;
    /** Hears the end of the update: null once the server applied it, else the error. */
    public ErrorCallback callback;

    public Subscription(
            long id,
            SessionTask session,
            app.auth.User channel,
            ResponseFrame client
    ) {
        this.id = id;
        this.session = session;
        this.channel = channel;
        this.client = client;
    }
}

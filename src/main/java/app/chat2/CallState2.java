/*
 * Per-call state: the id, handler, deadline, name and key are fixed by the constructor, while the
 * session task, listener, last-seen time, retry count and closed flag stay mutable for other code
 * to update.
 */
package app.chat2;

import app.session.SessionTask;

public final class CallState2 {
    public final long id;
    public final MessageSearchSession handler;
    public final long deadline;
    public final String name;
    public final String key;
    public CancellableRequest listener;
    public SessionTask state;
    public long lastSeen;
    public int retryCount;
    public boolean closed;

    public CallState2(
            long id,
            SessionTask state,
            MessageSearchSession handler,
            long deadline,
            String name,
            String key
    ) {
        this.id = id;
        this.state = state;
        this.handler = handler;
        this.deadline = deadline;
        this.name = name;
        this.key = key;
    }
}

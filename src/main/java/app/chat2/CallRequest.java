/*
 * Mutable record of one in-flight call request: fixed id and label, an entry list, and session,
 * timing, listener, attempt and closed fields that other code updates directly.
 */
package app.chat2;

import java.util.ArrayList;

import app.session.SessionTask;

public final class CallRequest {
    public final long id;
    public final String label;
    public final ArrayList entries = new ArrayList<>();
    public SessionTask state;
    public long startedAt;
    public long deadline;
    public CancellableRequest listener;
    public int attempts;
    public boolean closed;

    public CallRequest(long id, SessionTask state, String label) {
        this.id = id;
        this.state = state;
        this.label = label;
    }
}

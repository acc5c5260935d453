/*
 * Holds a start-to-end range, a limit, a SessionTask callback and a mutable attempts counter.
 */
package app.chat2;

import app.session.SessionTask;

public final class RequestState {
    public final SessionTask callback;
    public final long start;
    public final long end;
    public final long limit;
    public long attempts;

    public RequestState(long start, long end, long limit, SessionTask callback) {
        this.start = start;
        this.end = end;
        this.limit = limit;
        this.callback = callback;
    }
}

/*
 * Mutable record of one batched request. The id, handler, limit and key are fixed at construction;
 * the insertion-ordered entries map, session, closed flag, count, sequence and pending request are
 * left for other code to update.
 */
package app.chat2;

import app.session.SessionTask;
import java.util.LinkedHashMap;

public final class RequestBatch {
    public final long id;
    public final MemberDirectory handler;
    public final int limit;
    public final String key;
    public final LinkedHashMap entries = new LinkedHashMap();
    public SessionTask session;
    public boolean closed;
    public int count;
    public long sequence;
    public CancellableRequest pending;

    public RequestBatch(
            long id,
            SessionTask session,
            MemberDirectory handler,
            int limit,
            String key
    ) {
        this.id = id;
        this.session = session;
        this.handler = handler;
        this.limit = limit;
        this.key = key;
    }
}

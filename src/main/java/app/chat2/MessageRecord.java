/*
 * Holds one outgoing message request: its local and server ids, sender handle, kind, body, extra
 * text and attachment callback are fixed at construction. The listener, last sequence, retry
 * count, current request and cancelled flag are mutable fields that this class never changes after
 * the constructor.
 */
package app.chat2;

import app.session.SessionTask;

public final class MessageRecord {
    public final long localId;
    public final long serverId;
    public SessionTask listener;
    public final ReleasableHandle sender;
    public final int kind;
    public final String body;
    public final String extra;
    public final ResultCallback3 attachments;
    public long lastSeq;
    public int retryCount;
    public CancellableRequest state;
    public boolean cancelled;

    public MessageRecord(long localId, long serverId, SessionTask listener, ReleasableHandle sender, int kind, String body, String extra, ResultCallback3 attachments) {
        this.localId = localId;
        this.serverId = serverId;
        this.listener = listener;
        this.sender = sender;
        this.kind = kind;
        this.body = body;
        this.extra = extra;
        this.attachments = attachments;
    }
}

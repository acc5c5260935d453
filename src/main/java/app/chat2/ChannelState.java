/*
 * Holds the mutable bookkeeping for one channel request: its two keys, pending items, listener,
 * session task and in-flight CancellableRequest, plus flags, a retry count and timestamps; callers
 * read and write the fields directly.
 */
package app.chat2;

import java.util.ArrayList;

import app.session.SessionTask;

public final class ChannelState {
    public final long localKey;
    public final long remoteKey;
    public final ArrayList pending = new ArrayList();
    public MessageQuery listener;
    public SessionTask request;
    public CancellableRequest connection;
    public boolean cancelled;
    public boolean sent;
    public int retryCount;
    public long startedAt;
    public long finishedAt;

    public ChannelState(long localKey, long remoteKey, MessageQuery listener) {
        this.localKey = localKey;
        this.remoteKey = remoteKey;
        this.listener = listener;
    }
}

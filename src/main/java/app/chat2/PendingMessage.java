/*
 * Holds one pending request sent through a GroupCreateSession. The local id, body, item list and
 * attachment dispatcher are fixed. The listener, current request, retry count, last sequence and
 * cancelled flag are mutable fields that this class only sets in its constructor.
 */
package app.chat2;

import app.session.SessionTask;
import java.util.ArrayList;

public final class PendingMessage {
    public final long localId;
    public SessionTask listener;
    public final GroupCreateSession sender;
    public final String body;
    public final ArrayList items;
    public final ChatSdkDispatcher attachments;
    public CancellableRequest state;
    public int retryCount;
    public long lastSeq;
    public boolean cancelled;

    public PendingMessage(long localId, SessionTask listener, GroupCreateSession sender,
                   String body, ArrayList items, ChatSdkDispatcher attachments) {
        this.localId = localId;
        this.listener = listener;
        this.sender = sender;
        this.body = body;
        // The list is stored as given, not copied.
        this.items = items;
        this.attachments = attachments;
    }
}

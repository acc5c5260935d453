/*
 * Holds one conversation's identity and display fields, each set once by the constructor, next to
 * a reassignable session and mutable sync bookkeeping: a dirty flag, retry count, last sync time
 * and pending request.
 */
package app.chat2;

import app.session.SessionTask;

public final class ConversationRecord {
    public final long id;
    public SessionTask session;
    public final FriendProfileSession owner;
    public final int kind;
    public final String title;
    public final int flags;
    public final String key;
    /**
     * Boxed, so pinned can also be null besides true and false.
     */
    public final Boolean pinned;

    public ConversationRecord(long id, SessionTask session, FriendProfileSession owner,
            int kind, String title, int flags, String key, Boolean pinned) {
        this.id = id;
        this.session = session;
        this.owner = owner;
        this.kind = kind;
        this.title = title;
        this.flags = flags;
        this.key = key;
        this.pinned = pinned;
    }

    public boolean dirty;
    public int retryCount;
    public long lastSync;
    public CancellableRequest pendingState;
}

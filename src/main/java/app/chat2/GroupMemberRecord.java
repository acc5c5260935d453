/*
 * Pairs a group member's fields, each set once by the constructor, with a reassignable session and
 * mutable sync bookkeeping: a pending cancellable request, last sync time, retry count and dirty
 * flag. Nothing in this class reads or updates that bookkeeping.
 */
package app.chat2;

import app.session.SessionTask;

public final class GroupMemberRecord {
    public final long id;
    public SessionTask session;
    public final FriendRequestCenter owner;
    public final int kind;
    public final String title;
    public final String name;
    public final String key;
    public final String status;
    public final ResultCallback3 policy;

    public GroupMemberRecord(long id, SessionTask session, FriendRequestCenter owner,
            int kind, String title, String name, String key, String status, ResultCallback3 policy) {
        this.id = id;
        this.session = session;
        this.owner = owner;
        this.kind = kind;
        this.title = title;
        this.name = name;
        this.key = key;
        this.status = status;
        this.policy = policy;
    }

    public CancellableRequest pendingState;
    public long lastSync;

    public int retryCount;

    public boolean dirty;
}

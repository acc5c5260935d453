/*
 * Immutable pair of a conversation snapshot and a flag that says whether the session was resumed.
 */
package app.chat2;

public final class SessionStatus {
    public final ConversationSnapshot3 snapshot;
    public final boolean resumed;

    public SessionStatus(ConversationSnapshot3 snapshot, boolean resumed) {
        this.snapshot = snapshot;
        this.resumed = resumed;
    }
}

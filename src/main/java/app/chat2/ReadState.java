package app.chat2;

/**
 * Read progress of the open chat in one connection generation (ReadPositionTracker.pending):
 * the newest sequence the user has seen (latestSeq), the one sent and awaiting the server
 * (pendingSeq), the newest the server confirmed (confirmedSeq) and whether a failed send waits for
 * a retry (fetching). Guarded by the tracker's lock.
 */
public final class ReadState {
    public final long contactId;
    /** The tracker's counter when the state was made; cursors of older states no longer match. */
    public final long conversationVersion;
    /** The conversation id. */
    public final String readSeqKey;
    /** Whether the chat reports reads (it is at its newest messages). */
    public boolean enabled;
    public String latestSeq;
    public String pendingSeq;
    public String confirmedSeq = "0";
    public boolean fetching;

    public ReadState(long contactId, long conversationVersion, String readSeqKey, boolean enabled) {
        this.contactId = contactId;
        this.conversationVersion = conversationVersion;
        this.readSeqKey = readSeqKey;
        this.enabled = enabled;
    }
}

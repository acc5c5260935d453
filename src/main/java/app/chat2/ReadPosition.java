package app.chat2;

/**
 * One read position on its way to the server: the state it was taken from (generation, state
 * version, conversation id) and the sequence sent. The result is matched back to the state by
 * those three values.
 */
public final class ReadPosition {
    public final long contactId;
    public final long conversationVersion;
    public final String readSeqKey;
    public final String seq;

    public ReadPosition(ReadState state, String seq) {
        this.contactId = state.contactId;
        this.conversationVersion = state.conversationVersion;
        this.readSeqKey = state.readSeqKey;
        this.seq = seq;
    }
}

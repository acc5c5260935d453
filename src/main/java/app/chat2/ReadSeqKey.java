package app.chat2;

/**
 * The friend row a conversation removal concerns (RemoveConversationCallback): when the server no
 * longer knows the conversation, update is applied to the cached friend directory.
 */
public final class ReadSeqKey {
    public final DirectoryUpdate update;

    public ReadSeqKey(DirectoryUpdate update) {
        this.update = update;
    }
}

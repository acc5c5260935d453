/*
 * Immutable holder tying a ChatClient to a ConversationRecord and a sequence number; it has no
 * behaviour.
 */
package app.chat2;

public final class SessionRef {
    public final ChatClient client;
    public final ConversationRecord record;
    public final long sequence;
    public SessionRef(ChatClient client, ConversationRecord record, long sequence) {
        this.client = client;
        this.record = record;
        this.sequence = sequence;
    }
}

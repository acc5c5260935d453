package app.chat2;

/**
 * Immutable holder that pairs a client and record with the generation captured at creation.
 */
public final class SessionRef {
    public final ChatClient owner;
    public final ConversationRecord request;
    public final long generation;
    public SessionRef(ChatClient owner, ConversationRecord request, long generation) {
        this.owner = owner;
        this.request = request;
        this.generation = generation;
    }
}

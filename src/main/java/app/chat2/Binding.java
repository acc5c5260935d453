package app.chat2;

/**
 * Immutable holder linking a name to its Conversation and Message2.
 */
public final class Binding {
    public final String name;
    public final Conversation spec;
    public final Message2 options;
    /**
     * The same values under the names of the message-send reply this is: the client message id,
     * the conversation after the send and the confirmed message.
     */
    public final String clientMessageId;
    public final Conversation conversation;
    public final Message2 message;

    public Binding(String name, Conversation spec, Message2 options) {
        this.name = name;
        this.spec = spec;
        this.options = options;
        this.clientMessageId = name;
        this.conversation = spec;
        this.message = options;
    }
}

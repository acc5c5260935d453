package app.conversation;

/**
 * Address of a conversation by what it is with: type 1 is the direct chat with the user targetId,
 * any other type the group targetId. MessageQuery.fromSpec turns it into a conversation id.
 */
public final class ConversationSpec {
    public final int type;
    public final String targetId;

    public ConversationSpec(int type, String targetId) {
        this.type = type;
        this.targetId = targetId;
    }
}

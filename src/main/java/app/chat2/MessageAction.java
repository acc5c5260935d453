package app.chat2;

/**
 * One recall or delete request for a confirmed message: kind 1 deletes (POST
 * /app/sdk/messages/delete), kind 2 recalls (POST /app/sdk/messages/recall); both send
 * {conversation_id, mid}.
 */
public final class MessageAction {
    public final int kind;
    public final String conversationId;
    public final String messageId;

    public MessageAction(int kind, String conversationId, String messageId) {
        this.kind = kind;
        this.conversationId = conversationId;
        this.messageId = messageId;
    }

}

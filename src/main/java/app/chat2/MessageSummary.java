package app.chat2;

/**
 * The last message of a conversation as the conversation list shows it (Conversation.lastMessage).
 * status is 1 normal, 2 recalled, 3 deleted; text and fileName are null unless status is 1.
 * Values are stored as Conversation.fromJson checked them.
 */
public final class MessageSummary {
    public final String mid;
    public final String conversationSeq;
    public final String senderId;
    public final String senderName;
    public final MessageType type;
    public final int status;
    public final String text;
    public final String fileName;
    public final long createdAt;
    public final long updatedAt;

    public MessageSummary(String mid, String conversationSeq, String senderId, String senderName,
            MessageType type, int status, String text, String fileName, long createdAt, long updatedAt) {
        this.mid = mid;
        this.conversationSeq = conversationSeq;
        this.senderId = senderId;
        this.senderName = senderName;
        this.type = type;
        this.status = status;
        this.text = text;
        this.fileName = fileName;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }
}

package app.chat2;

/**
 * The reply to one conversation-state action (POST /app/sdk/conversations/state): the action the
 * server applied (1 read .. 8 invite permission), the event id realtime frames of the same change
 * carry (null when nothing changed), the confirmed read sequence, the change of the unread total
 * and the conversation after the change. The request registry reads the same values as type,
 * requestId, payload, event and conversation.
 */
public final class ReadStateChange {
    public final int action;
    public final String eventId;
    public final String readSeq;
    public final int unreadDelta;
    public final Conversation conversation;
    public final int type;
    public final String requestId;
    public final String payload;
    public final int event;

    public ReadStateChange(int action, String eventId, String readSeq, int unreadDelta, Conversation conversation) {
        this.action = action;
        this.eventId = eventId;
        this.readSeq = readSeq;
        this.unreadDelta = unreadDelta;
        this.conversation = conversation;
        this.type = action;
        this.requestId = eventId;
        this.payload = readSeq;
        this.event = unreadDelta;
    }
}

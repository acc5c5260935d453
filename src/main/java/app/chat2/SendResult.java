package app.chat2;

import java.util.Collections;
import java.util.List;

/**
 * The reply to a message recall (POST /app/sdk/messages/recall, MessageActionHandler 6): the
 * message as it is now, its conversation row (entries, merged into the home snapshot) and the id
 * of the realtime event that announces the same change (cursor; null when none was sent).
 */
public final class SendResult {
    public final Message2 message;
    public final Conversation conversation;
    public final List<Conversation> entries;
    public final String cursor;

    public SendResult(Message2 message, Conversation conversation, String cursor) {
        this.message = message;
        this.conversation = conversation;
        this.entries = Collections.singletonList(conversation);
        this.cursor = cursor;
    }
}

package app.chat2;

import java.util.Collections;
import java.util.List;

/**
 * The reply to a message delete (POST /app/sdk/messages/delete, MessageActionHandler 7): the
 * message as the user now sees it, its conversation row (entries), the realtime event id of the
 * change (cursor; null when the message was already deleted) and the user's deletion revision of
 * the conversation before and after the delete.
 */
public final class DispatchResult {
    public final Message2 message;
    public final Conversation conversation;
    public final List<Conversation> entries;
    public final String cursor;
    public final long previousDeletionRevision;
    public final long deletionRevision;

    public DispatchResult(Message2 message, Conversation conversation, String cursor,
            long previousDeletionRevision, long deletionRevision) {
        this.message = message;
        this.conversation = conversation;
        this.entries = Collections.singletonList(conversation);
        this.cursor = cursor;
        this.previousDeletionRevision = previousDeletionRevision;
        this.deletionRevision = deletionRevision;
    }
}

/*
 * One page of conversations plus its cursor and has-more flag, which HomeSnapshot.merge consumes.
 * The list is stored through Helpers.unmodifiableCopy rather than kept as passed.
 */
package app.chat2;

import java.util.ArrayList;
import java.util.List;

public final class ConversationBatch {
    public final List<Conversation> conversations;
    public final String cursor;
    public final boolean hasMore;

    public ConversationBatch(ArrayList<Conversation> conversations, String cursor, boolean hasMore) {
        this.conversations = Helpers.unmodifiableCopy(conversations);
        this.cursor = cursor;
        this.hasMore = hasMore;
    }
}

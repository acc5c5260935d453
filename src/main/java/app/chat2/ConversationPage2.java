/*
 * Raw-typed page of results with a cursor and has-more flag, which
 * MessageSearchSession.deliverPage hands to the search listener. The list is stored through
 * Helpers.unmodifiableCopy.
 */
package app.chat2;

import java.util.ArrayList;
import java.util.List;

public final class ConversationPage2 {
    public final List conversations;
    public final String cursor;
    public final boolean hasMore;

    public ConversationPage2(ArrayList conversations, String cursor, boolean hasMore) {
        this.conversations = Helpers.unmodifiableCopy(conversations);
        this.cursor = cursor;
        this.hasMore = hasMore;
    }
}

package app.chat2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Forward targets found by one search: one per conversation of the hits, friends first, then
 * groups, conversations and messages, without the source conversation of the forwarded message.
 */
public final class ConversationSnapshot2 {
    public final List items;

    public ConversationSnapshot2(List items) {
        this.items = items;
    }

    public static ConversationSnapshot2 build(SearchResults results, String sourceConversationId) {
        LinkedHashMap targets = new LinkedHashMap();
        ContactMerger.collect(targets, results.friends, sourceConversationId);
        ContactMerger.collect(targets, results.groups, sourceConversationId);
        ContactMerger.collect(targets, results.conversations, sourceConversationId);
        ContactMerger.collect(targets, results.messages, sourceConversationId);
        return new ConversationSnapshot2(Helpers.unmodifiableCopy(new ArrayList(targets.values())));
    }
}

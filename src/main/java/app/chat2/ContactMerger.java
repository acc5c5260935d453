package app.chat2;

import java.util.List;
import java.util.Map;

/**
 * Turns unified-search hits into send targets for the share and forward pickers.
 */
public final class ContactMerger {
    private ContactMerger() {
    }

    /**
     * Adds one ForwardTarget per hit to `targets`, keyed by conversation id, skipping the
     * conversation `excludedId` (the forwarded message's own chat; null skips nothing). A
     * conversation already in the map keeps its first entry, so earlier sections win.
     */
    public static void collect(Map targets, List hits, String excludedId) {
        for (Object value : hits) {
            SyncRequestKey hit = (SyncRequestKey) value;
            String conversationId = hit.conversationId;
            if (conversationId.equals(excludedId) || targets.containsKey(conversationId)) {
                continue;
            }
            targets.put(conversationId, new ForwardTarget(conversationId, hit.conversationType, hit.name, hit.avatarUrl));
        }
    }
}

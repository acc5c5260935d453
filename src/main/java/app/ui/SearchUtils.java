package app.ui;

import java.util.List;
import java.util.Map;

import app.chat2.SyncRequestKey;

/**
 * Unified-search hits for the people pickers (contact picker, member invite): only person hits
 * (friends, type 2) can be picked, so the others are skipped.
 */
public final class SearchUtils {
    private SearchUtils() {
    }

    /**
     * Puts one ProfileSnapshot per person hit into `items`, keyed by user id, in hit order; a user
     * already in the map keeps the entry put first.
     */
    public static void mergeInto(Map items, List hits) {
        for (Object value : hits) {
            SyncRequestKey hit = (SyncRequestKey) value;
            if (hit.type != 2 || items.containsKey(hit.userId)) {
                continue;
            }
            items.put(hit.userId, new ProfileSnapshot(hit.userId, hit.name, hit.avatarUrl, null, null));
        }
    }
}

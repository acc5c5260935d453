/*
 * Immutable page of conversations with pinned and archived lists, each passed through
 * Helpers.unmodifiableCopy, plus a hasMore flag and a GroupState cursor.
 */
package app.chat2;

import java.util.ArrayList;
import java.util.List;

public final class ConversationSnapshot {
    public final boolean hasMore;
    public final List conversations;
    public final List pinned;
    public final List archived;
    public final GroupState cursor;

    public ConversationSnapshot(boolean z, ArrayList arrayList, ArrayList arrayList2, ArrayList arrayList3, GroupState cursor) {
        this.hasMore = z;
        this.conversations = Helpers.unmodifiableCopy(arrayList);
        this.pinned = Helpers.unmodifiableCopy(arrayList2);
        this.archived = Helpers.unmodifiableCopy(arrayList3);
        this.cursor = cursor;
    }
}

/*
 * Immutable page of results: the items, the page limit, a cursor and a flag that says whether more
 * items follow. The items are stored through Helpers.unmodifiableCopy.
 */
package app.chat2;

import java.util.ArrayList;
import java.util.List;

public final class ItemPage {
    public final List items;
    public final int limit;
    public final String cursor;
    public final boolean hasMore;

    public ItemPage(ArrayList items, int limit, String cursor, boolean hasMore) {
        this.items = Helpers.unmodifiableCopy(items);
        this.limit = limit;
        this.cursor = cursor;
        this.hasMore = hasMore;
    }
}

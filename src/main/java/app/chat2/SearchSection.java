package app.chat2;

import java.util.ArrayList;

/**
 * One section of a unified-search reply: its hits, in server order, and whether the server left
 * more hits out. The list is the parser's own ArrayList, handed on to SearchResults.
 */
public final class SearchSection {
    public final ArrayList items;
    public final boolean hasMore;

    public SearchSection(ArrayList items, boolean hasMore) {
        this.items = items;
        this.hasMore = hasMore;
    }
}

package app.chat2;

import java.util.List;

/**
 * State of a directory (friends, groups, members) as its screens render it. version grows with
 * every change; errorOperation names the operation that failed with error (3 = loading more), 0
 * when none.
 */
public final class DirectoryState {
    public final long version;
    public final List items;
    public final List initials;
    public final boolean refreshing;
    public final boolean loadingMore;
    public final boolean fetchingToken;
    public final boolean hasMore;
    public final boolean open;
    public final int errorOperation;
    public final ProtocolException error;

    public DirectoryState(long version, List items, List initials, boolean refreshing, boolean loadingMore,
            boolean fetchingToken, boolean hasMore, boolean open, int errorOperation, ProtocolException error) {
        this.version = version;
        this.items = ListUtils.unmodifiableCopy(items);
        this.initials = ListUtils.unmodifiableCopy(initials);
        this.refreshing = refreshing;
        this.loadingMore = loadingMore;
        this.fetchingToken = fetchingToken;
        this.hasMore = hasMore;
        this.open = open;
        this.errorOperation = errorOperation;
        this.error = error;
    }

    /** Whether the server has further pages after the items shown. */
    public boolean hasMore() {
        return hasMore;
    }

    /**
     * Whether a next page may be asked for now: the directory is open, has more pages and no load
     * of any kind is running.
     */
    public boolean canLoadMore() {
        return open && hasMore && !refreshing && !loadingMore && !fetchingToken;
    }
}

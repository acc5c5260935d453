package app.chat2;

import java.util.List;

/**
 * Immutable state of the conversation list page (ConversationPage): the visible conversations,
 * what is loading, whether more pages exist, the connection flags and the last error. Each change
 * builds a new state with version one higher. The list screen (StateRenderer) reads some values
 * under its own names; those are set from the same values in the constructor.
 */
public final class ShareState {
    public final long version;
    public final List conversations;
    /** First page loading (no snapshot yet). */
    public final boolean loading;
    public final boolean refreshing;
    public final boolean loadingMore;
    public final boolean hasMore;
    /** The page is open; false after close. */
    public final boolean active;
    /** The IM connection is up. */
    public final boolean online;
    /** The home sync is running. */
    public final boolean syncing;
    /** 0 none, 1 load or page closed, 2 refresh failed, 3 load-more failed. */
    public final int errorKind;
    public final ProtocolException error;

    /** The conversations (list screen name). */
    public final List items;
    /** Pull-to-refresh allowed: the page is open. */
    public final boolean refreshable;
    /** The first page is loading (list screen name). */
    public final boolean busy;
    /** The error kind (list screen name); 3 = load-more failed. */
    public final int status;
    /** A next page is loading: the footer shows its spinner. */
    public final boolean finished;
    /** Connected and not syncing: no "receiving" title timer is needed. */
    public final boolean stopped;

    public ShareState(long version, List conversations, boolean loading, boolean refreshing,
            boolean loadingMore, boolean hasMore, boolean active, boolean online, boolean syncing,
            int errorKind, ProtocolException error) {
        this.version = version;
        this.conversations = conversations;
        this.loading = loading;
        this.refreshing = refreshing;
        this.loadingMore = loadingMore;
        this.hasMore = hasMore;
        this.active = active;
        this.online = online;
        this.syncing = syncing;
        this.errorKind = errorKind;
        this.error = error;
        this.items = conversations;
        this.refreshable = active;
        this.busy = loading;
        this.status = errorKind;
        this.finished = loadingMore;
        this.stopped = online && !syncing;
    }

    /** The server reported another page. */
    public boolean hasMore() {
        return hasMore;
    }

    /** A next page can be asked for now: open, more exist, and nothing is loading. */
    public boolean canLoadMore() {
        return active && hasMore && !loading && !refreshing && !loadingMore;
    }
}

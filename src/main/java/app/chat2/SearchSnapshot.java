package app.chat2;

import commands.ReplyRef;

import java.util.Collections;
import java.util.List;

/** Immutable search result. */
public final class SearchSnapshot {
    public final String cursor;
    public final boolean attached;
    public final ConversationSnapshot3 source;
    public final long sequence;
    public final boolean pinned;
    public final boolean loading;
    public final ProtocolException error;
    public final long sessionId;
    public final ReplyRef visibleOrder;
    public final int pageSize;
    public final boolean hasNextPage;
    public final int total;
    public final ReplyRef sort;
    public final boolean active;
    public final boolean exhausted;
    public final int limit;
    public final String sourceId;
    public final boolean cached;
    public final long cachedAt;

    public SearchSnapshot(long sessionId, int total, ReplyRef sort, ConversationSnapshot3 source,
            boolean pinned, boolean loading, boolean hasNextPage, boolean active, boolean exhausted,
            boolean attached, long sequence, int pageSize, String cursor,
            String sourceId, boolean cached, long cachedAt, ReplyRef visibleOrder, int limit,
            ProtocolException error) {
        this.sessionId = sessionId;
        this.total = total;
        this.sort = sort;
        this.source = source;
        this.attached = attached;
        this.active = active;
        this.exhausted = exhausted;
        this.sequence = sequence;
        this.pageSize = pageSize;
        this.cursor = cursor;
        this.sourceId = sourceId;
        this.cached = cached;
        this.cachedAt = cachedAt;
        this.visibleOrder = visibleOrder;
        this.limit = limit;
        this.pinned = pinned;
        this.hasNextPage = hasNextPage;
        this.loading = loading;
        this.error = error;
    }

    /**
     * True only for an exhausted, attached snapshot whose source conversation is active at the
     * given sequence.
     */
    public boolean containsEvent(long sequence) {
        var conversation = sourceConversation();
        return exhausted
                && attached
                && this.source != null
                && conversation != null
                && conversation.isActiveAt(sequence);
    }

    public Conversation sourceConversation() {
        var source = this.source;
        return source == null ? null : source.source;
    }

    public List items() {
        var source = this.source;
        return source == null ? Collections.emptyList() : source.displayItems;
    }

    /**
     * Returns nothing once the source is synced; unsynced items are shown only while syncing is
     * pending.
     */
    public List visibleItems() {
        var source = this.source;
        return source == null ? Collections.emptyList()
                : source.synced ? Collections.emptyList() : source.items;
    }

    public boolean isPending() {
        var source = this.source;
        return source != null && !source.synced;
    }

    /**
     * Attached, synced, and with nothing pinned, loading or on a next page; `isEmptyComplete`
     * tests `snapshotAvailable` instead of `synced`.
     */
    public boolean isEmptyPending() {
        if (attached) {
            var source = this.source;
            return source != null && source.synced && !pinned && !loading && !hasNextPage;
        }
        return false;
    }

    public boolean isEmptyComplete() {
        if (attached) {
            var source = this.source;
            return source != null && source.snapshotAvailable && !pinned && !loading && !hasNextPage;
        }
        return false;
    }

    public boolean hasMore() {
        var source = this.source;
        return source != null && source.hasMore();
    }
}

package app.chat2;

import app.auth.User;

import java.util.Collections;
import java.util.List;

/**
 * Immutable view state of one open chat, built by ConversationSession (newState, deriveState,
 * deriveStateAt) and handed to the chat screen. Each new state has a sessionId one higher.
 */
public final class SearchSnapshot {
    /** First message that arrived while the user was scrolled away (new-messages button target). */
    public final String unreadAnchorId;
    /** The first page has been shown (set by deriveStateAt). */
    public final boolean attached;
    /** The chat timeline, or null before the first load. */
    public final ConversationSnapshot3 snapshot;
    /** Typing expiry time of the peer, 0 when not typing. */
    public final long timestamp;
    /** A latest, refresh, jump or return-to-latest load is in flight. */
    public final boolean pinned;
    /** An older-page load is in flight. */
    public final boolean loading;
    /** Error of the failed load named by {@link #total}, or null. */
    public final ProtocolException error;
    /** State version; grows by one with every state. */
    public final long sessionId;
    /** The message the composer quotes, or null. */
    public final ReplyRef quote;
    /** Messages counted while scrolled away, up to 100 (new-messages badge). */
    public final int newMessageCount;
    /** A newer-page load is in flight (name as ConversationSession reads it). */
    public final boolean failed;
    /** Unread scope of the conversation (its unread count in the home snapshot). */
    public final int scope;
    /** The signed-in user. */
    public final User currentUser;
    /** Read receipts and typing are allowed (the chat screen attached its read cursor). */
    public final boolean hasNextPage;
    /** The chat is open; false once reset or closed. */
    public final boolean active;
    /** Scope of the load the error belongs to: 2 older, 3 newer, 4 jump, 5 latest, 8 reset. */
    public final int total;
    /** Message the view is aligned to (jump target or latest), or null. */
    public final String sourceId;
    /** The last navigation was a jump (ConversationSession.followLatest). */
    public final boolean followLatest;
    /** Alignment counter: changes with every alignment, so a repeat jump to one message is seen. */
    public final long sequence;

    public SearchSnapshot(long sessionId, int scope, User currentUser, ConversationSnapshot3 snapshot,
            boolean pinned, boolean loading, boolean failed, boolean hasNextPage, boolean active,
            boolean attached, long timestamp, int newMessageCount, String unreadAnchorId,
            String sourceId, boolean followLatest, long sequence, ReplyRef quote, int total,
            ProtocolException error) {
        this.sessionId = sessionId;
        this.scope = scope;
        this.currentUser = currentUser;
        this.snapshot = snapshot;
        this.attached = attached;
        this.hasNextPage = hasNextPage;
        this.active = active;
        this.timestamp = timestamp;
        this.newMessageCount = newMessageCount;
        this.unreadAnchorId = unreadAnchorId;
        this.sourceId = sourceId;
        this.followLatest = followLatest;
        this.sequence = sequence;
        this.quote = quote;
        this.total = total;
        this.pinned = pinned;
        this.failed = failed;
        this.loading = loading;
        this.error = error;
    }

    /**
     * True only for an exhausted, attached snapshot whose source conversation is active at the
     * given sequence.
     */
    public boolean containsEvent(long sequence) {
        var conversation = getSource();
        return active
                && attached
                && this.snapshot != null
                && conversation != null
                && conversation.isActiveAt(sequence);
    }

    public Conversation getSource() {
        var source = this.snapshot;
        return source == null ? null : source.source;
    }

    public List<Message2> getItems() {
        var source = this.snapshot;
        return source == null ? Collections.emptyList() : source.displayItems;
    }

    /**
     * Returns nothing once the source is synced; unsynced items are shown only while syncing is
     * pending.
     */
    public List getVisibleItems() {
        var source = this.snapshot;
        return source == null ? Collections.emptyList()
                : source.synced ? Collections.emptyList() : source.items;
    }

    /** The latest page is shown (the view can follow new messages): the same test as reachesLatest. */
    public boolean isAtLatest() {
        return reachesLatest();
    }

    /** The window reaches the latest message, as its callers read it (follow, return to latest in place). */
    public boolean reachesLatest() {
        var source = this.snapshot;
        return source != null && !source.detached;
    }

    /**
     * Attached, synced, and with nothing pinned, loading or on a next page; `isEmptyComplete`
     * tests `snapshotAvailable` instead of `synced`.
     */
    public boolean isEmptyPending() {
        if (attached) {
            var source = this.snapshot;
            return source != null && source.synced && !pinned && !loading && !failed;
        }
        return false;
    }

    public boolean isEmptyComplete() {
        if (attached) {
            var source = this.snapshot;
            return source != null && source.snapshotAvailable && !pinned && !loading && !failed;
        }
        return false;
    }

    /** The timeline has its conversation (a first page or the cache): the chat list can be shown. */
    public boolean isLoaded() {
        var source = this.snapshot;
        return source != null && source.isLoaded();
    }

    /** Older messages exist beyond the loaded page. */
    public boolean canLoadOlder() {
        var source = this.snapshot;
        return source != null && source.hasOlder;
    }
}

/*
 * Keeps one paged list that listeners observe for a chat client: contacts, groups, or the members
 * of a single group, chosen by kind at construction. Each change replaces the immutable
 * DirectoryState under lock with a new one whose version is one higher. notifyListeners then posts
 * that state to each listener through the main-thread dispatcher, outside the lock. The paging
 * calls setSearchQuery, loadMore and fetchNextToken first publish an in-flight state, then ask the
 * owning ChatClient for a page, and the result comes back through onPageLoaded, applyPage or
 * setError. Live contact, presence, remark and membership events patch the current list instead of
 * reloading it, each only for the kinds it applies to, and close detaches from the owner's pending
 * requests and publishes a cancelled error state.
 */
package app.chat2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import app.compat.CompatHelper;
import app.auth.DispatchTask;

/**
 * Within this class, every read or write of the mutable fields below happens while holding lock.
 */
public final class MemberDirectory implements AutoCloseable {
    /**
     * Kind values decide which item type a page must hold (see keyOf) and which live-update
     * methods act; KIND_GROUP_MEMBERS is the only kind that carries a groupId.
     */
    private static final int KIND_CONTACTS = 1;
    private static final int KIND_GROUPS = 2;
    private static final int KIND_GROUP_MEMBERS = 3;
    /**
     * Operation codes sent to the owner's requestDirectoryPage and passed back into applyPage and
     * setError, where they steer how a returned page is merged.
     */
    private static final int OP_INITIAL = 1;
    private static final int OP_LOAD_MORE = 2;
    private static final int OP_FETCH_NEXT_TOKEN = 3;
    private static final int OP_SEARCH = 5;

    // Maps a directory operation to the error operation code stored in the state.
    public static int toOperationCode(int operation) {
        // Indexes 0 to 4 from ArgChecks.ordinal come out one higher, so a stored failure code is
        // never the 0 that callers pair with a null error; any other index throws
        // IllegalStateException.
        switch (ArgChecks.ordinal(operation)) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 5;
            default:
                throw new IllegalStateException("Unknown directory operation");
        }
    }

    /**
     * Guards state, listeners, itemsByKey, nextPageToken, searchQuery and the three flags; close
     * takes owner.lock separately, never nested with this one.
     */
    public final Object lock = new Object();
    public final ChatClient owner;
    public final MainThreadExecutor dispatcher;
    public final int kind;
    public final String groupId;
    /**
     * Maps each listener to the sequence number it was registered with; insertion order is the
     * order notifyListeners posts in.
     */
    public final LinkedHashMap listeners = new LinkedHashMap<>();
    /**
     * Starts at version 1 with no items, the refreshing slot set, hasMore false and no error, so
     * the first listener sees an empty list that is still loading.
     */
    public DirectoryState state = new DirectoryState(1L, Collections.emptyList(), Collections.emptyList(), true, false, false, false, true, 0, null);
    /**
     * Used by contacts only: kept across cursor pages while more pages remain and set to null
     * otherwise; live contact updates keep it in step with items.
     */
    public LinkedHashMap itemsByKey;
    /**
     * Cursor from the last merged page; cleared on a search change, a failed merge and close.
     */
    public String nextPageToken;
    public String searchQuery;
    /**
     * Set once any page has been merged; snapshot and the contacts merge rules in applyPage read
     * it.
     */
    public boolean loaded;
    /**
     * Set by onPageLoaded and cleared only when an OP_INITIAL result reaches applyPage or
     * setError; while it is set, loadMore does nothing.
     */
    public boolean loading;
    /**
     * Raised by requestRefresh and cleared by onPageLoaded; nothing else in this class acts on it.
     */
    public boolean refreshRequested;
    /**
     * Each new registration takes the next value, so a listener that is removed and added again
     * gets a fresh number.
     */
    public long listenerSeq;

    public MemberDirectory(ChatClient client, MainThreadExecutor callbackDispatcher, int directoryKind, String directoryGroupId) {
        owner = Objects.requireNonNull(client, "owner");
        dispatcher = Objects.requireNonNull(callbackDispatcher, "callbackDispatcher");
        ArgChecks.checkNotNull(directoryKind, "kind");
        kind = directoryKind;
        // A non-empty group id is required exactly when the kind is KIND_GROUP_MEMBERS: a member
        // directory with "" throws, and contacts or groups with any non-empty id throw. An empty
        // id is accepted and stored for the other kinds.
        if ((kind == KIND_GROUP_MEMBERS) != (directoryGroupId != null && !directoryGroupId.isEmpty())) {
            throw new IllegalArgumentException("Group member directory requires one group id");
        }
        groupId = directoryGroupId;
    }

    public final DirectoryState getState() {
        synchronized (lock) { return state; }
    }

    public final boolean isLoading() {
        synchronized (lock) { return loading; }
    }

    public final boolean isRefreshRequested() {
        synchronized (lock) { return refreshRequested; }
    }

    public final void requestRefresh() {
        synchronized (lock) { refreshRequested = true; }
    }

    public final void addListener(Listener listener) {
        Objects.requireNonNull(listener, "listener");
        long seq;
        DirectoryState current;
        synchronized (lock) {
            // A listener already registered keeps its old number and gets no fresh delivery.
            if (listeners.containsKey(listener)) return;
            seq = ++listenerSeq;
            listeners.put(listener, seq);
            current = state;
        }
        // Posted outside the lock, so the new listener receives the state current at registration
        // without waiting for the next change.
        dispatcher.runOnMainThread(new DispatchTask(this, listener, seq, current, 5));
    }

    public final void removeListener(Listener listener) {
        synchronized (lock) {
            // Only keeps later notifyListeners rounds from including the listener.
            listeners.remove(listener);
        }
    }

    public final DirectoryPage snapshot() {
        synchronized (lock) {
            // Only a contacts directory that has merged at least one page gives a snapshot; every
            // other case returns null.
            if (kind != KIND_CONTACTS || !loaded) return null;
            return new DirectoryPage(state.items, state.initials, nextPageToken, state.hasMore);
        }
    }

    public final ChatMember findContact(String userId) {
        synchronized (lock) {
            if (kind == KIND_CONTACTS) {
                // Linear scan by user id over the published list; groups and group-member
                // directories always return null.
                for (ChatMember member : (List<ChatMember>) state.items) {
                    if (userId.equals(member.user.userId)) return member;
                }
                return null;
            }
        }
        return null;
    }

    public final void setSearchQuery(String query) throws ProtocolException {
        // Trimming comes first, so surrounding spaces never count toward the limit and a blank
        // query clears the search: "  ann " becomes "ann", "   " becomes null.
        if (query != null) {
            query = query.trim();
            if (query.isEmpty()) query = null;
        }
        if (query != null) {
            // At most 80 code points and no control characters
            boolean valid = query.codePointCount(0, query.length()) <= 80;
            // Code points are counted, so a surrogate pair counts once. Validation runs before
            // checkOpen, so a bad query fails with INVALID_ARGUMENT even on a closed directory.
            for (int i = 0; valid && i < query.length(); i++) {
                char c = query.charAt(i);
                if (c < ' ' || c == '\u007f') valid = false;
            }
            if (!valid) {
                throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Group member query is invalid");
            }
        }
        synchronized (lock) {
            checkOpen();
            if (kind != KIND_GROUP_MEMBERS) {
                throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Search is only available for group members");
            }
            // An unchanged query does nothing unless the current state carries an error, in which
            // case the same query is sent again as a retry.
            if (Objects.equals(searchQuery, query) && state.error == null) return;
            searchQuery = query;
            nextPageToken = null;
            // Old results stay visible during the search. The in-flight flag lands on refreshing
            // when the list is empty and on loadingMore otherwise, with hasMore false and the
            // initials cleared.
            state = createState(state.items, Collections.emptyList(), state.items.isEmpty(), !state.items.isEmpty(), false, false, true, 0, null);
        }
        // The pending state is queued for listeners before the request goes out; both happen
        // outside the lock.
        notifyListeners();
        owner.requestDirectoryPage(this, OP_SEARCH, null);
    }

    public final String getSearchQuery() {
        synchronized (lock) { return searchQuery; }
    }

    public final void fetchNextToken() throws ProtocolException {
        String token;
        synchronized (lock) {
            checkOpen();
            token = nextPageToken;
            // Does nothing when canLoadMore refuses or no cursor is known, for example after a
            // search change or a failed merge.
            if (!state.canLoadMore() || token == null) return;
            // Sets loadingMore and fetchingToken and keeps hasMore true; the cursor sent is the
            // one captured under the lock, even if a later page replaces nextPageToken.
            state = createState(state.items, state.initials, false, false, true, true, true, 0, null);
        }
        notifyListeners();
        owner.requestDirectoryPage(this, OP_FETCH_NEXT_TOKEN, token);
    }

    public final void loadMore() throws ProtocolException {
        synchronized (lock) {
            checkOpen();
            // A call made while any load is in flight, or while loading is set, is dropped, not
            // queued.
            if (loading || state.refreshing || state.loadingMore || state.fetchingToken) return;
            // Keeps the current hasMore and passes a null cursor with OP_LOAD_MORE.
            state = createState(state.items, state.initials, false, true, false, state.hasMore, true, 0, null);
        }
        notifyListeners();
        owner.requestDirectoryPage(this, OP_LOAD_MORE, null);
    }

    public final void onPageLoaded(DirectoryPage page) {
        synchronized (lock) {
            // Cleared before the open check, so even a page that arrives after close consumes a
            // refresh request.
            refreshRequested = false;
            if (!state.open) return;
            // Set even for a null page; loadMore stays blocked until an OP_INITIAL result reaches
            // applyPage or setError.
            loading = true;
            // A null page leaves items and cursor as they are, but listeners are still posted the
            // unchanged state.
            if (page != null) {
                List items = page.items;
                nextPageToken = page.nextCursor;
                loaded = true;
                // The page replaces the list outright, with no merge against earlier items, and
                // clears any error and in-flight flags.
                state = createState(items, page.initials, false, false, false, page.hasMore, true, 0, null);
            }
        }
        notifyListeners();
    }

    public final void applyPage(int operation, DirectoryPage page) {
        synchronized (lock) {
            // The whole merge runs under the lock, so it reads and replaces state atomically
            // against live updates.
            DirectoryState current = state;
            if (!current.open) return;
            if (operation == OP_INITIAL) loading = false;
            try {
                ArrayList items;
                LinkedHashMap itemMap = itemsByKey;
                // For a contacts cursor page while a key map exists, page items overwrite by user
                // id inside a copy of the map, which keeps first-seen order. With more pages,
                // current items missing from the map are appended and the map is kept; without,
                // the list is just the map. Example: map {a,b}, page [b2,c], state [a,b,x] gives
                // [a,b2,c,x] with more pages, [a,b2,c] without.
                if (kind == KIND_CONTACTS && operation == OP_FETCH_NEXT_TOKEN && itemMap != null) {
                    LinkedHashMap combined = new LinkedHashMap<>(itemsByKey);
                    for (Object item : page.items) combined.put(keyOf(item), item);
                    items = page.hasMore ? mergeKeepingExisting(new ArrayList<>(combined.values()), state.items) : new ArrayList<>(combined.values());
                    itemMap = page.hasMore ? combined : null;
                } else if (kind == KIND_CONTACTS && (operation == OP_INITIAL || operation == OP_LOAD_MORE)) {
                    // A contacts initial or load-more page that has more to come, arriving after
                    // an earlier page while items are showing, goes first and keeps older items
                    // not in it, with a new map holding only this page. Otherwise the page
                    // replaces the list and the map is dropped.
                    if (page.hasMore && loaded && !current.items.isEmpty()) {
                        LinkedHashMap pageMap = new LinkedHashMap<>();
                        for (Object item : page.items) pageMap.put(keyOf(item), item);
                        itemMap = pageMap;
                        items = mergeKeepingExisting(page.items, state.items);
                    } else {
                        itemMap = null;
                        items = new ArrayList<>(page.items);
                    }
                } else {
                    // Covers the other kinds, and contacts fetched by cursor with no map. A cursor
                    // page is appended with same-key items replaced in place, a load-more page
                    // goes in front of the surviving old items, and any other page replaces the
                    // list. Only the cursor path keeps the existing map.
                    items = operation == OP_FETCH_NEXT_TOKEN ? mergeItems(current.items, page.items)
                            : operation == OP_LOAD_MORE && !current.items.isEmpty()
                                    ? mergeKeepingExisting(page.items, state.items) : new ArrayList<>(page.items);
                    itemMap = operation == OP_FETCH_NEXT_TOKEN ? itemMap : null;
                }
                // Index titles come from the page only for contacts; other kinds publish an empty
                // list.
                List initials = kind == KIND_CONTACTS ? page.initials : Collections.emptyList();
                // These fields change only after every keyOf call has succeeded, so a wrong item
                // type leaves itemsByKey and loaded as they were.
                nextPageToken = page.nextCursor;
                itemsByKey = itemMap;
                loaded = true;
                state = createState(items, initials, false, false, false, page.hasMore, true, 0, null);
            } catch (ProtocolException e) {
                // keyOf threw on an item of the wrong type. The old list stays, the cursor and
                // hasMore are dropped so paging stops, and the error is stored with its operation
                // code.
                nextPageToken = null;
                state = createState(state.items, state.initials, false, false, false, false, true, toOperationCode(operation), e);
            }
        }
        notifyListeners();
    }

    public final void setError(int operation, ProtocolException error) {
        synchronized (lock) {
            DirectoryState current = state;
            if (!current.open) return;
            // Only an OP_INITIAL failure releases the loading flag set by onPageLoaded.
            if (operation == OP_INITIAL) loading = false;
            // Keeps items and hasMore so the list stays usable, clears the in-flight flags and
            // records the failed operation's code.
            state = createState(current.items, current.initials, false, false, false, current.hasMore, true, toOperationCode(operation), error);
        }
        notifyListeners();
    }

    public final void setError(ProtocolException error) {
        synchronized (lock) {
            DirectoryState current = state;
            if (!current.open) return;
            // Used by close. It drops the cursor and hasMore, stores code 6, which toOperationCode
            // never produces, and passes false in the position that every other state built here
            // sets to true.
            nextPageToken = null;
            state = createState(current.items, current.initials, false, false, false, false, false, 6, error);
        }
        notifyListeners();
    }

    public final void applyContactUpdate(ConversationProfile model) {
        boolean changed = false;
        synchronized (lock) {
            // Contacts only; a contact not already in the list is never added here.
            if (!state.open || kind != KIND_CONTACTS) return;
            ArrayList items = new ArrayList<>(state.items);
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                if (!(item instanceof ChatMember)
                        || !model.user.userId.equals(((ChatMember) item).user.userId)) continue;
                // A contact who is no longer a friend is removed from the list and the key map.
                // Otherwise the entry is rebuilt from the profile, and an equal result returns
                // without publishing.
                if (!model.isFriend()) {
                    items.remove(i);
                    if (itemsByKey != null) itemsByKey.remove(model.user.userId);
                } else {
                    ChatMember updated = new ChatMember(model.conversationId, model.user, model.presence,
                            model.remark, model.displayName, model.initial, model.blocked);
                    if (updated.equals(item)) return;
                    items.set(i, updated);
                    if (itemsByKey != null && itemsByKey.containsKey(model.user.userId)) {
                        itemsByKey.put(model.user.userId, updated);
                    }
                }
                // The whole list is resorted and the titles rebuilt; a removed contact passes no
                // initial, so while more pages remain its title stays.
                Collections.sort(items, new ConversationComparator(15));
                ArrayList nextInitials = buildIndexTitles(model.isFriend() ? model.initial : null, items);
                // Clears refreshing and any error but keeps loadingMore, fetchingToken and
                // hasMore, so a page request in flight still shows as pending.
                state = createState(items, nextInitials, false, state.loadingMore, state.fetchingToken, state.hasMore, true,
                        0, null);
                changed = true;
                break;
            }
        }
        if (changed) notifyListeners();
    }

    public final void applyMemberUpdate(ConversationDescription model) {
        boolean changed = false;
        synchronized (lock) {
            // Groups only, matched by groupId: an inactive group is removed and an active one is
            // rebuilt with withGroup.
            if (!state.open || kind != KIND_GROUPS) return;
            ArrayList items = new ArrayList<>(state.items);
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                if (!(item instanceof GroupMembership)
                        || !model.groupId.equals(((GroupMembership) item).groupId)) continue;
                if (!model.isActive()) {
                    items.remove(i);
                    state = createState(items, state.initials, false, state.loadingMore, state.fetchingToken, state.hasMore, true,
                            0, null);
                } else {
                    GroupMembership updated = ((GroupMembership) item).withGroup(model);
                    // An unchanged group is recognized only when withGroup returns the same
                    // instance; an equal but new object still publishes.
                    if (updated == item) return;
                    items.set(i, updated);
                    state = createState(items, state.initials, false, state.loadingMore, state.fetchingToken, state.hasMore, true,
                            0, null);
                }
                changed = true;
                break;
            }
        }
        if (changed) notifyListeners();
    }

    public final void removeConversation(String conversationId) {
        boolean removed;
        synchronized (lock) {
            if (!state.open || kind != KIND_GROUPS) return;
            ArrayList items = new ArrayList<>(state.items);
            removed = false;
            // Walks backwards so a removal never shifts an element not yet checked, and removes
            // every entry with that conversation id, not just the first.
            for (int i = items.size() - 1; i >= 0; i--) {
                Object item = items.get(i);
                if (item instanceof GroupMembership
                        && conversationId.equals(((GroupMembership) item).conversationId)) {
                    items.remove(i);
                    removed = true;
                }
            }
            if (removed) {
                state = createState(items, state.initials, false, state.loadingMore, state.fetchingToken, state.hasMore, true,
                        0, null);
            }
        }
        if (removed) notifyListeners();
    }

    public final void applyStatusUpdate(CacheStore update) {
        synchronized (lock) {
            // Presence applies to contacts and group members; each item goes through its own
            // update method, and getting back a new instance means it changed.
            if (!state.open || (kind != KIND_CONTACTS && kind != KIND_GROUP_MEMBERS)) return;
            ArrayList items = new ArrayList<>(state.items);
            boolean found = false;
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                // A ProtocolException from one item is swallowed and the scan moves on.
                try {
                    Object replacement = item instanceof ChatMember ? ((ChatMember) item).withMemberUpdate(update)
                            : item instanceof GroupMember ? ((GroupMember) item).updatePresence(update) : item;
                    if (replacement != item) {
                        items.set(i, replacement);
                        // The key map is refreshed only for an id it already holds, so this never
                        // adds entries to it.
                        if (item instanceof ChatMember && itemsByKey != null) {
                            String k = ((ChatMember) item).user.userId;
                            if (itemsByKey.containsKey(k)) itemsByKey.put(k, replacement);
                        }
                        // State is rebuilt on each replacement, so the version can rise by more
                        // than one in a single call; listeners are posted once, after the loop,
                        // and nothing is resorted.
                        state = createState(items, state.initials, false, state.loadingMore, state.fetchingToken, state.hasMore, true,
                                0, null);
                        found = true;
                    }
                } catch (ProtocolException ignored) {
                }
                // The scan stops after the item whose user id matches update.first, whether it
                // changed or not; the items before it have already been offered the update, and
                // with no match every item is.
                if (item instanceof ChatMember
                        && ((ChatMember) item).user.userId.equals(((UserProfile) update.first).userId)
                        || item instanceof GroupMember
                        && ((GroupMember) item).user.userId.equals(((UserProfile) update.first).userId)) break;
            }
            if (!found) return;
        }
        notifyListeners();
    }

    public final void applyItemUpdate(CacheStore update) {
        synchronized (lock) {
            if (!state.open || (kind != KIND_CONTACTS && kind != KIND_GROUP_MEMBERS)) return;
            ArrayList items = new ArrayList<>(state.items);
            boolean found = false;
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                try {
                    // Only the first item with update.first's user id is considered: a contact
                    // gets withRemarkUpdate, a group member gets updateUser, and getting back the
                    // same instance ends the scan with no change.
                    if (item instanceof ChatMember
                            && ((ChatMember) item).user.userId.equals(((UserProfile) update.first).userId)) {
                        ChatMember updated = ((ChatMember) item).withRemarkUpdate(update);
                        if (updated == item) break;
                        items.set(i, updated);
                        if (itemsByKey != null && itemsByKey.containsKey(updated.user.userId)) {
                            itemsByKey.put(updated.user.userId, updated);
                        }
                        found = true;
                        break;
                    }
                    if (item instanceof GroupMember
                            && ((GroupMember) item).user.userId.equals(((UserProfile) update.first).userId)) {
                        Object updated = ((GroupMember) item).updateUser((UserProfile) update.first);
                        if (updated == item) break;
                        items.set(i, updated);
                        found = true;
                        break;
                    }
                } catch (ProtocolException ignored) {
                    return;
                }
            }
            if (!found) return;
            // Contacts are resorted and their titles rebuilt, using the initial from update.second
            // when present; group members keep their titles and order.
            if (kind == KIND_CONTACTS) Collections.sort(items, new ConversationComparator(17));
            List titles = kind == KIND_CONTACTS
                    ? buildIndexTitles(update.second == null ? null : ((ConversationProfile) update.second).initial, items)
                    : state.initials;
            state = createState(items, titles, false, state.loadingMore, state.fetchingToken, state.hasMore, true,
                    0, null);
        }
        notifyListeners();
    }

    public final void applyBulkChanges(List contacts, List removedIds) {
        synchronized (lock) {
            // Group members only; a call with both lists empty returns before copying anything.
            if (!state.open || kind != KIND_GROUP_MEMBERS
                    || contacts.isEmpty() && removedIds.isEmpty()) return;
            ArrayList items = new ArrayList<>(state.items);
            boolean changed = false;
            // Removals run first, so an id that is both in removedIds and in contacts ends up
            // re-added from contacts.
            for (int i = items.size() - 1; i >= 0; i--) {
                Object item = items.get(i);
                if (item instanceof GroupMember
                        && removedIds.contains(((GroupMember) item).user.userId)) {
                    items.remove(i);
                    changed = true;
                }
            }
            for (Object item : contacts) {
                boolean found = false;
                for (int i = 0; i < items.size(); i++) {
                    Object current = items.get(i);
                    if (current instanceof GroupMember
                            && ((GroupMember) item).user.userId.equals(((GroupMember) current).user.userId)) {
                        found = true;
                        // A stale member is skipped: replacement needs an updatedAt at least as
                        // large as the stored one and a value not equal to it. With 100 stored, an
                        // incoming 90 is skipped, while 100 with other fields replaces.
                        if (((GroupMember) item).updatedAt >= ((GroupMember) current).updatedAt
                                && !item.equals(current)) {
                            items.set(i, item);
                            changed = true;
                        }
                        break;
                    }
                }
                // Unknown members are appended, and the final sort puts them in place.
                if (!found) {
                    items.add(item);
                    changed = true;
                }
            }
            if (!changed) return;
            Collections.sort(items, new ConversationComparator(16));
            state = createState(items, state.initials, false, state.loadingMore, state.fetchingToken, state.hasMore, true,
                    0, null);
        }
        notifyListeners();
    }

    public final void applyMembershipChange(ConversationSnapshot groups) {
        boolean changed;
        synchronized (lock) {
            if (!state.open || kind != KIND_GROUP_MEMBERS
                    || !Objects.equals(groupId, groups.cursor.group.groupId)) return;
            ArrayList items = new ArrayList<>(state.items);
            boolean mutated = false;
            // Every entry whose user id is listed in groups.pinned is removed.
            for (String removed : (List<String>) groups.pinned) {
                for (int i = items.size() - 1; i >= 0; i--) {
                    Object item = items.get(i);
                    if (!(item instanceof GroupMember)
                            || !removed.equals(((GroupMember) item).user.userId)) continue;
                    items.remove(i);
                    mutated = true;
                }
            }
            // Each entry of groups.conversations either replaces an unequal member with the same
            // user id or is appended; unlike applyBulkChanges, there is no updatedAt check and no
            // resort.
            for (GroupMember member : (List<GroupMember>) groups.conversations) {
                boolean exists = false;
                for (int i = 0; i < items.size(); i++) {
                    Object item = items.get(i);
                    if (!(item instanceof GroupMember)
                            || !member.user.userId.equals(((GroupMember) item).user.userId)) continue;
                    exists = true;
                    if (!member.equals(item)) {
                        items.set(i, member);
                        mutated = true;
                    }
                    break;
                }
                if (!exists) {
                    items.add(member);
                    mutated = true;
                }
            }
            if (!mutated) return;
            changed = true;
            state = createState(items, state.initials, false, state.loadingMore, state.fetchingToken, state.hasMore, true,
                    0, null);
        }
        if (changed) notifyListeners();
    }

    public final void upsertMember(GroupMembership membership) {
        synchronized (lock) {
            if (!state.open || kind != KIND_GROUPS) return;
            ArrayList items = new ArrayList<>(state.items);
            boolean found = false;
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                if (!(item instanceof GroupMembership)
                        || !membership.groupId.equals(((GroupMembership) item).groupId)) continue;
                // An equal membership returns without publishing; a different one replaces in
                // place, and an unknown group is inserted at the top.
                if (membership.equals(item)) return;
                items.set(i, membership);
                state = createState(items, state.initials, false, state.loadingMore, state.fetchingToken, state.hasMore, true,
                        0, null);
                found = true;
                break;
            }
            if (!found) {
                items.add(0, membership);
                state = createState(items, state.initials, false, state.loadingMore, state.fetchingToken, state.hasMore, true,
                        0, null);
            }
        }
        notifyListeners();
    }

    public final void applyMembershipEvent(JSONObject value) {
        boolean changed;
        synchronized (lock) {
            if (!state.open || kind != KIND_GROUPS) return;
            try {
                // A ProtocolException while reading or parsing drops the event with no state
                // change and no notification.
                JSONObject membership = CompatHelper.readObject(value, "membership");
                String status = CompatHelper.readString(membership, "status", 16, false);
                // This local variable shadows the field; it holds a conversation id and is matched
                // against each membership's conversationId, not its groupId.
                String groupId = CompatHelper.readString(membership, "conversation_id", 255, false);
                ArrayList items = new ArrayList<>(state.items);
                int index = -1;
                for (int i = 0; i < items.size(); i++) {
                    Object item = items.get(i);
                    if (item instanceof GroupMembership
                            && groupId.equals(((GroupMembership) item).conversationId)) {
                        index = i;
                        break;
                    }
                }
                // "active" upserts a membership parsed from the whole event object, at the top
                // when new; "left", "removed" and "dissolved" delete an existing entry; any other
                // status is ignored.
                if ("active".equals(status)) {
                    GroupMembership item = GroupMembership.fromJson(value);
                    if (index >= 0 && item.equals(items.get(index))) return;
                    if (index >= 0) items.set(index, item);
                    else items.add(0, item);
                } else if ("left".equals(status) || "removed".equals(status) || "dissolved".equals(status)) {
                    if (index < 0) return;
                    items.remove(index);
                } else return;
                state = createState(items, state.initials, false, state.loadingMore, state.fetchingToken, state.hasMore, true,
                        0, null);
                changed = true;
            } catch (ProtocolException ignored) {
                changed = false;
            }
        }
        if (changed) notifyListeners();
    }

    @Override
    public final void close() {
        CancellableRequest call;
        // Detaches while holding the owner's lock, not this one; if the owner has no entry for
        // this directory, including after an earlier close, it returns at once with state
        // untouched.
        synchronized (owner.lock) {
            if (!owner.directoryRequests.containsKey(this)) return;
            RequestBatch batch = (RequestBatch) owner.directoryRequests.remove(this);
            call = null;
            if (batch != null) {
                // Flags the batch closed, drops it from the active accumulator's member updates,
                // and takes its pending call out so that only this close cancels it.
                batch.closed = true;
                ChangeAccumulator accumulator = owner.activeAccumulator;
                if (accumulator != null) accumulator.memberUpdates.remove(batch);
                call = batch.pending;
                batch.pending = null;
            }
        }
        if (call != null) {
            // Cancelled outside the owner's lock.
            call.cancel();
        }
        // Publishes the final cancelled state to listeners.
        setError(new ProtocolException(ErrorCode.CANCELLED, "Directory page closed"));
    }

    public final void checkOpen() throws ProtocolException {
        // Reads state without locking; each caller in this class already holds lock.
        if (!state.open) throw new ProtocolException(ErrorCode.CANCELLED, "Directory session is closed");
    }

    public final void notifyListeners() {
        ArrayList entries;
        DirectoryState current;
        synchronized (lock) {
            // Listeners and state are copied together under the lock, so everyone in one round
            // gets the same state; dispatch happens outside it.
            entries = new ArrayList<>(listeners.entrySet());
            current = state;
        }
        for (Object entry : entries) {
            Listener listener = ((Map.Entry<Listener, Long>) entry).getKey();
            long seq = ((Map.Entry<Listener, Long>) entry).getValue();
            // Each task carries the listener's registration number along with the state.
            dispatcher.runOnMainThread(new DispatchTask(this, listener, seq, current, 5));
        }
    }

    public final String keyOf(Object item) throws ProtocolException {
        // Contacts and group members are keyed by user id and groups by groupId; an item of the
        // wrong type for the kind throws, and applyPage turns that into an error state.
        if (kind == KIND_CONTACTS && item instanceof ChatMember) {
            return ((ChatMember) item).user.userId;
        }
        if (kind == KIND_GROUPS && item instanceof GroupMembership) {
            return ((GroupMembership) item).groupId;
        }
        if (kind != KIND_GROUP_MEMBERS || !(item instanceof GroupMember)) {
            throw CompatHelper.protocolError("Directory page returned the wrong item type");
        }
        return ((GroupMember) item).user.userId;
    }

    public final ArrayList mergeItems(List current, List page) throws ProtocolException {
        // Keeps the current order, and a page item with a known key replaces the value in its old
        // position, while new keys go at the end: [a,b] with [b2,c] gives [a,b2,c].
        LinkedHashMap map = new LinkedHashMap<>();
        for (Object item : current) {
            map.put(keyOf(item), item);
        }
        for (Object item : page) {
            map.put(keyOf(item), item);
        }
        return new ArrayList<>(map.values());
    }

    public final ArrayList mergeKeepingExisting(List primary, List secondary) throws ProtocolException {
        // Primary items win and keep their order, and secondary items are added after them only
        // for unseen keys: primary [b2,c] with secondary [a,b] gives [b2,c,a].
        LinkedHashMap map = new LinkedHashMap<>();
        for (Object item : primary) {
            map.put(keyOf(item), item);
        }
        for (Object item : secondary) {
            String key = keyOf(item);
            if (!map.containsKey(key)) {
                map.put(key, item);
            }
        }
        return new ArrayList<>(map.values());
    }

    public final DirectoryState createState(List items, List initials, boolean refreshing,
            boolean loadingMore, boolean fetchingToken, boolean hasMore, boolean initialized,
            int errorOperation, ProtocolException error) {
        // The version is one above the state being replaced, so published versions only grow;
        // callers hold the lock.
        return new DirectoryState(state.version + 1L, items, initials, refreshing, loadingMore,
                fetchingToken, hasMore, initialized, errorOperation, error);
    }

    public final ArrayList buildIndexTitles(String nextInitial, ArrayList items) {
        ArrayList titles = new ArrayList<>();
        // Reads hasMore and initials from the state before the update, since both callers build
        // titles before assigning the new state.
        DirectoryState current = state;
        // Without further pages the titles come from the loaded items, otherwise the known titles are extended
        if (!current.hasMore) {
            // Collects the distinct initials of ChatMember items in list order: initials B, A, B
            // give B, A before the sort.
            for (Object item : items) {
                if (!(item instanceof ChatMember)) continue;
                String value = ((ChatMember) item).initial;
                if (!titles.contains(value)) titles.add(value);
            }
        } else {
            // While more pages remain, titles are only extended, never dropped, so a removed
            // contact's initial stays until a page replaces the titles.
            titles.addAll(current.initials);
            if (nextInitial != null && !titles.contains(nextInitial)) {
                titles.add(nextInitial);
            }
        }
        // Both branches end sorted by the same comparator, so title order does not depend on item
        // order.
        Collections.sort(titles, new ConversationComparator(18));
        return titles;
    }
}

/*
 * Immutable cache of the home screen: unread totals, capability flags, media limits and a sorted
 * list of visible conversations with its paging cursor. fromJson validates a sync response into a
 * snapshot, and toJson writes the same layout back. merge folds in later pages, and the upsert,
 * apply and remove methods fold in realtime changes. Each change method returns a new
 * HomeSnapshot, or this when nothing changed, so callers can detect no-ops by identity. merge and
 * the insert path of upsertConversation cap the list at 200 rows and re-sort it with
 * ConversationComparator.
 */
package app.chat2;

import java.util.Collection;
import app.compat.CompatHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HomeSnapshot {
    /**
     * All 19 keys must be present in a sync's capabilities object. Their values may be true or
     * false, since parseCapabilities checks only that the keys are present.
     */
    public static final Set REQUIRED_CAPABILITIES = Collections.unmodifiableSet(
            new HashSet(Arrays.asList("direct_chat", "group_chat", "add_friend", "create_group", "voice", "emoji", "image", "video", "file", "contact_card", "read_receipt", "typing_indicator", "forward", "group_qrcode", "group_member_add_friend", "report_user", "stranger_chat", "voice_call", "video_call")));

    public final int unreadMessages;
    public final int unreadNotices;
    public final ChatSdkDispatcher callRef;
    public final List<Conversation> conversations;
    public final Map<String, Boolean> capabilities;
    public final String nextCursor;
    public final boolean hasMore;
    public final long configurationRevision;

    public HomeSnapshot(
            int unreadMessages,
            int unreadNotices,
            long configurationRevision,
            Map<String, Boolean> capabilities,
            ChatSdkDispatcher mediaLimits,
            List<Conversation> conversations,
            String nextCursor,
            boolean hasMore) {
        this.unreadMessages = unreadMessages;
        this.unreadNotices = unreadNotices;
        this.configurationRevision = configurationRevision;
        // Copied into a LinkedHashMap, so later changes to the caller's map do not show through
        // and iteration order is kept.
        this.capabilities = Collections.unmodifiableMap(new LinkedHashMap<>(capabilities));
        // The media-limits argument is stored in the field named callRef. toJson reads that
        // field's target as an EnumMap of MessageType to MediaLimit.
        callRef = mediaLimits;
        this.conversations = ListUtils.unmodifiableCopy(conversations);
        this.nextCursor = nextCursor;
        this.hasMore = hasMore;
    }

    public static HomeSnapshot fromJson(int maxHomeConversations, Object data) throws ProtocolException {
        if (!(data instanceof JSONObject)) {
            throw CompatHelper.protocolError("Sync data must be an object");
        }
        JSONObject root = (JSONObject) data;
        JSONObject unread = CompatHelper.readObject(root, "unread");
        // Both unread counts must lie in 0..100; unreadCountFor treats 100 as a saturated total.
        int unreadMessages = CompatHelper.readIntInRange(unread, "message", 0, 100);
        int unreadNotices = CompatHelper.readIntInRange(unread, "notice", 0, 100);
        long configurationRevision = CompatHelper.readNonNegativeLong(root, "configuration_revision");
        // readNonNegativeLong still allows 0, so this second check narrows the range to 1 and
        // above.
        if (configurationRevision < 1) {
            throw CompatHelper.protocolError("configuration_revision must be positive");
        }
        Map<String, Boolean> capabilities = parseCapabilities(CompatHelper.readObject(root, "capabilities"));
        ChatSdkDispatcher mediaLimits = ChatSdkDispatcher.parseMediaLimits(CompatHelper.readObject(root, "media_limits"));
        JSONObject page = CompatHelper.readObject(root, "conversations");
        JSONArray rows = CompatHelper.readArray(page, "items");
        // The row cap comes from the caller. With maxHomeConversations 50, a page of 51 items is
        // rejected before any row is parsed.
        if (rows.length() > maxHomeConversations) {
            throw CompatHelper.protocolError("Home snapshot returned too many conversations");
        }
        List<Conversation> conversations = new ArrayList<>(rows.length());
        Set<String> identifiers = new HashSet<>();
        Conversation previous = null;
        for (int index = 0; index < rows.length(); index++) {
            Object row = rows.opt(index);
            if (!(row instanceof JSONObject)) {
                throw CompatHelper.protocolError("Conversation items must be objects");
            }
            Conversation conversation = Conversation.fromJson((JSONObject) row);
            // Only rows with state 1 and a last message may appear in a sync. A hidden or empty
            // row fails the whole snapshot rather than being skipped.
            if (conversation.state != 1 || conversation.lastMessage == null) {
                throw CompatHelper.protocolError("Sync returned a hidden or empty conversation");
            }
            // HashSet.add returns false on a repeat, so a second row with the same id throws.
            if (!identifiers.add(conversation.conversationId)) {
                throw CompatHelper.protocolError("Sync contains duplicate conversation ids");
            }
            // Order is checked only between neighbours, and validateSyncOrder decides which order
            // is legal.
            if (previous != null) {
                Conversation.validateSyncOrder(previous, conversation);
            }
            conversations.add(conversation);
            previous = conversation;
        }
        boolean hasMore = CompatHelper.readBoolean(page, "has_more");
        String nextCursor = CompatHelper.readValidatedString(page, "next_cursor", 4096, true);
        // has_more true needs a non-empty cursor, and has_more false needs JSON null. A last page
        // carrying any string cursor, even an empty one, is rejected.
        if (hasMore && (nextCursor == null || nextCursor.isEmpty())) {
            throw CompatHelper.protocolError("Sync cursor is missing");
        }
        if (!hasMore && nextCursor != null) {
            throw CompatHelper.protocolError("Sync cursor must be null on the last page");
        }
        return new HomeSnapshot(unreadMessages, unreadNotices, configurationRevision, capabilities, mediaLimits, conversations, nextCursor, hasMore);
    }

    /**
     * Every value must be a JSON boolean, including values for keys outside REQUIRED_CAPABILITIES,
     * and those extra keys are kept. The completeness check runs only after all values have been
     * read.
     */
    public static LinkedHashMap<String, Boolean> parseCapabilities(JSONObject source) throws ProtocolException {
        LinkedHashMap<String, Boolean> capabilities = new LinkedHashMap<>();
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = source.opt(key);
            if (!(value instanceof Boolean)) {
                throw CompatHelper.protocolError("Capability values must be boolean");
            }
            capabilities.put(key, (Boolean) value);
        }
        if (!capabilities.keySet().containsAll(REQUIRED_CAPABILITIES)) {
            throw CompatHelper.protocolError("Sync capabilities are incomplete");
        }
        return capabilities;
    }

    /** Returns a value copy; the input snapshot is not mutated. At most 200 rows are kept, and a full list stops paging. */
    public HomeSnapshot merge(ConversationBatch incoming) throws ProtocolException {
        List<Conversation> merged = new ArrayList(conversations);
        // positions maps each conversation id to its index in merged, so each incoming row is
        // matched in one lookup. New ids are appended and registered too, so a repeated id later
        // in the same batch is compared against the earlier copy.
        Map<String, Integer> positions = new LinkedHashMap();
        for (int index = 0; index < merged.size(); index++) {
            positions.put(merged.get(index).conversationId, index);
        }
        for (Conversation update : incoming.conversations) {
            Integer index = positions.get(update.conversationId);
            if (index == null) {
                positions.put(update.conversationId, merged.size());
                merged.add(update);
                continue;
            }
            Conversation current = merged.get(index);
            if (current.type != update.type || !current.targetId.equals(update.targetId)) {
                throw CompatHelper.protocolError("Conversation page identity changed");
            }
            // When updatedAt is equal the incoming row wins; an older incoming row is ignored.
            if (update.updatedAt >= current.updatedAt) {
                merged.set(index, update);
            }
        }
        Collections.sort(merged, new ConversationComparator(2));
        // The >= test means reaching exactly 200 rows also stops paging. For example, 150 cached
        // plus 50 new gives 200 rows, hasMore false and a null cursor. 150 plus 60 gives 210 rows,
        // cut to the first 200 after sorting.
        boolean overflow = merged.size() >= 200;
        if (merged.size() > 200) {
            merged = new ArrayList(merged.subList(0, 200));
        }
        boolean expectMore = incoming.hasMore && !overflow;
        // When paging stops the cursor is dropped, keeping the has_more and cursor pairing that
        // fromJson enforces.
        String nextCursor = expectMore ? incoming.cursor : null;
        return new HomeSnapshot(unreadMessages, unreadNotices, configurationRevision, capabilities, callRef, merged, nextCursor, expectMore);
    }

    /**
     * Returns the total unread count minus this conversation's own unread count, clamped at 0. The
     * total comes back unchanged when it is 0 or less, when the id is null, when it is 100 or
     * more, when the row is not cached, or when the row is muted. Example: a total of 12 and an
     * unmuted cached row with 5 gives 7; with 20 it gives 0.
     */
    public int unreadCountFor(String conversationId) {
        if (unreadMessages <= 0 || conversationId == null) {
            return unreadMessages;
        }
        if (unreadMessages >= 100) {
            return unreadMessages;
        }
        Conversation cached = findConversation(conversationId);
        return Math.max(0, unreadMessages - ((cached == null || cached.muted) ? 0 : cached.unreadCount));
    }

    /**
     * Linear scan that returns the first row with an equal id, or null.
     */
    public Conversation findConversation(String conversationId) {
        for (Conversation conversation : conversations) {
            if (conversation.conversationId.equals(conversationId)) {
                return conversation;
            }
        }
        return null;
    }

    public int getUnreadMessages() {
        return unreadMessages;
    }

    public int getUnreadNotices() {
        return unreadNotices;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject capabilities = new JSONObject();
        for (Map.Entry<String, Boolean> entry : this.capabilities.entrySet()) {
            capabilities.put(entry.getKey(), entry.getValue().booleanValue());
        }
        JSONArray items = new JSONArray();
        for (Conversation conversation : conversations) {
            items.put(conversation.toJson());
        }
        JSONObject mediaLimits = new JSONObject();
        // Each entry is written under its MessageType's wireName, and max_duration_ms is left out
        // when the limit has no duration.
        for (Map.Entry entry : (Set<Map.Entry>) ((EnumMap) callRef.target).entrySet()) {
            MediaLimit limit = (MediaLimit) entry.getValue();
            JSONObject limitJson = new JSONObject().put("max_bytes", limit.maxBytes);
            Long maxDurationMs = limit.maxDurationMs;
            if (maxDurationMs != null) {
                limitJson.put("max_duration_ms", maxDurationMs);
            }
            mediaLimits.put(((MessageType) entry.getKey()).wireName, limitJson);
        }
        // next_cursor is written as JSONObject.NULL rather than left out, matching the null that
        // fromJson requires on the last page.
        return new JSONObject()
                .put("unread", new JSONObject()
                        .put("message", unreadMessages)
                        .put("notice", unreadNotices))
                .put("configuration_revision", configurationRevision)
                .put("capabilities", capabilities)
                .put("media_limits", mediaLimits)
                .put("conversations", new JSONObject()
                        .put("items", items)
                        .put("next_cursor", nextCursor == null ? JSONObject.NULL : nextCursor)
                        .put("has_more", hasMore));
    }

    /** Returns a value copy; the input snapshot is not mutated. */
    public HomeSnapshot upsertConversation(Conversation incoming) throws ProtocolException {
        // index stays -1 when no cached row has the incoming id.
        int index = -1;
        for (int candidate = 0; candidate < conversations.size(); candidate++) {
            if (conversations.get(candidate).conversationId.equals(incoming.conversationId)) {
                index = candidate;
                break;
            }
        }
        if (index < 0) {
            // A new row that is not visible (state other than 1) is not inserted, and the same
            // instance is returned.
            if (incoming.state != 1) {
                return this;
            }
            List<Conversation> inserted = new ArrayList(conversations);
            inserted.add(incoming);
            Collections.sort(inserted, new ConversationComparator(1));
            // The list is cut to 200 after sorting, so a new row that sorts last in a full list is
            // dropped again.
            if (inserted.size() > 200) {
                inserted = new ArrayList(inserted.subList(0, 200));
            }
            return new HomeSnapshot(unreadMessages, unreadNotices, configurationRevision, capabilities, callRef, inserted, nextCursor, hasMore);
        }
        Conversation current = conversations.get(index);
        // A cached id must keep its type and target; a mismatch throws rather than overwriting the
        // row.
        if (current.type != incoming.type || !current.targetId.equals(incoming.targetId)) {
            throw CompatHelper.protocolError("Realtime conversation identity does not match the cached row");
        }
        // mergeWith combines the incoming row with the cached one. If the result is no longer
        // state 1, the row is removed instead of being re-sorted.
        Conversation replacement = incoming.mergeWith(current);
        List<Conversation> updated = new ArrayList(conversations);
        if (replacement.state == 1) {
            updated.set(index, replacement);
            Collections.sort(updated, new ConversationComparator(1));
        } else {
            updated.remove(index);
        }
        return new HomeSnapshot(unreadMessages, unreadNotices, configurationRevision, capabilities, callRef, updated, nextCursor, hasMore);
    }

    /**
     * Only type 1 rows with a matching conversationId are updated. The update goes through
     * upsertConversation, so its identity check and re-sorting apply. Otherwise this is returned.
     */
    public HomeSnapshot applyConversationUpdate(ConversationProfile profile) throws ProtocolException {
        for (Conversation conversation : conversations) {
            if (conversation.type == 1 && conversation.conversationId.equals(profile.conversationId)) {
                return upsertConversation(conversation.applyFriendProfile(profile));
            }
        }
        return this;
    }

    /**
     * Matches type 2 rows whose targetId equals the event's groupId and acts on the first match
     * only. An inactive event removes the row; otherwise the group data is applied through
     * upsertConversation. No match returns this.
     */
    public HomeSnapshot applyMembershipEvent(ConversationDescription event) throws ProtocolException {
        for (Conversation cached : conversations) {
            if (cached.type != 2 || !cached.targetId.equals(event.groupId)) {
                continue;
            }
            if (!event.isActive()) {
                return removeConversation(cached.conversationId);
            }
            return upsertConversation(cached.applyGroup(event));
        }
        return this;
    }

    /**
     * Matches rows the same way as applyMembershipEvent, but always updates through applyGroupInfo
     * and never removes a row.
     */
    public HomeSnapshot applyParticipantEvent(GroupMembership event) throws ProtocolException {
        for (Conversation cached : conversations) {
            if (cached.type == 2 && cached.targetId.equals(event.groupId)) {
                return upsertConversation(cached.applyGroupInfo(event));
            }
        }
        return this;
    }

    /**
     * A row counts as changed only when applyPeerPresence returns a different instance. If no row
     * changed, this is returned. Changed rows are replaced in place without re-sorting.
     */
    public HomeSnapshot applyCallEvent(CacheStore batch) throws ProtocolException {
        List<Conversation> resolved = new ArrayList(conversations);
        boolean changed = false;
        for (int index = 0; index < resolved.size(); index++) {
            Conversation cached = resolved.get(index);
            Conversation hydrated = cached.applyPeerPresence(batch);
            if (hydrated != cached) {
                resolved.set(index, hydrated);
                changed = true;
            }
        }
        if (!changed) {
            return this;
        }
        return new HomeSnapshot(unreadMessages, unreadNotices, configurationRevision, capabilities, callRef, resolved, nextCursor, hasMore);
    }

    /**
     * Uses the same reference-based change detection as applyCallEvent, with applyPeer instead.
     */
    public HomeSnapshot applyCallRefEvent(CacheStore batch) throws ProtocolException {
        List<Conversation> resolved = new ArrayList(conversations);
        boolean changed = false;
        for (int index = 0; index < resolved.size(); index++) {
            Conversation cached = resolved.get(index);
            Conversation hydrated = cached.applyPeer(batch);
            if (hydrated != cached) {
                resolved.set(index, hydrated);
                changed = true;
            }
        }
        if (!changed) {
            return this;
        }
        return new HomeSnapshot(unreadMessages, unreadNotices, configurationRevision, capabilities, callRef, resolved, nextCursor, hasMore);
    }

    /**
     * Replaces only the unread totals and returns this when both already match. The new instance
     * shares the conversations and paging state.
     */
    public HomeSnapshot withLimits(UnreadCounts limits) {
        if (unreadMessages == limits.messages && unreadNotices == limits.notices) {
            return this;
        }
        return new HomeSnapshot(limits.messages, limits.notices, configurationRevision, capabilities, callRef, conversations, nextCursor, hasMore);
    }

    /**
     * conversationId must be non-null because equals is called on it; an unknown id returns this.
     */
    public HomeSnapshot removeConversation(String conversationId) {
        for (int index = 0; index < conversations.size(); index++) {
            if (conversationId.equals(conversations.get(index).conversationId)) {
                List<Conversation> updated = new ArrayList(conversations);
                updated.remove(index);
                return new HomeSnapshot(unreadMessages, unreadNotices, configurationRevision, capabilities, callRef, updated, nextCursor, hasMore);
            }
        }
        return this;
    }
}

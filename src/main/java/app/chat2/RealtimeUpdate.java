/*
 * Turns a realtime event into an update value and applies it to a HomeSnapshot. parse maps each
 * event type to a kind: 1 carries an absolute notice count, 2 a normal update with an unread
 * delta, and 3 a conversation update whose delta was null. Configuration events carry their
 * revision and capabilities in config. The factory methods wrap message-level events. resolve
 * first runs applyUpdate to merge the conversation or configuration into the snapshot, then
 * recomputes the unread totals and returns them with a changed flag.
 */
package app.chat2;

import app.chat.RealtimeProtocol;
import app.compat.CompatHelper;
import app.session.SessionTask;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public final class RealtimeUpdate {

    public final int kind;

    /**
     * This is the notice count for kind 1 and the unread-message delta otherwise.
     */
    public final int unreadCount;

    public final Conversation conversation;

    public final RealtimeMessageEvent conversationUpdate;

    public final RecallEvent participantUpdate;

    public final ReadPositionTracker messageUpdate;

    public final SessionTask config;

    public RealtimeUpdate(final int kind,
            final int unreadCount,
            final Conversation conversation,
            final RealtimeMessageEvent conversationUpdate,
            final RecallEvent participantUpdate,
            final ReadPositionTracker messageUpdate,
            final SessionTask config) {
        super();
        this.kind = kind;
        this.unreadCount = unreadCount;
        this.conversation = conversation;
        this.conversationUpdate = conversationUpdate;
        this.participantUpdate = participantUpdate;
        this.messageUpdate = messageUpdate;
        this.config = config;
    }

    /**
     * Only the conversation factory carries a delta; the other two pass 0.
     */
    public static RealtimeUpdate ofConversationUpdate(final RealtimeMessageEvent update) {
        return new RealtimeUpdate(Integer.valueOf(2).intValue(), update.unreadCount, null, update, null, null, null);
    }

    public static RealtimeUpdate ofMessageUpdate(final ReadPositionTracker update) {
        return new RealtimeUpdate(Integer.valueOf(2).intValue(), 0, null, null, null, update, null);
    }

    public static RealtimeUpdate ofParticipantUpdate(final RecallEvent update) {
        return new RealtimeUpdate(Integer.valueOf(2).intValue(), 0, null, null, update, null, null);
    }

    /**
     * Unknown event types return null, which callers must handle.
     */
    public static RealtimeUpdate parse(final RealtimeEvent event) throws ProtocolException {
        final JSONObject data = event.data();
        RealtimeUpdate realtimeEvent;

        switch (event.type) {
            case "configuration.updated": {
                if (!"configuration.updated".equals(event.type)) {
                    throw CompatHelper.protocolError("Expected configuration.updated event");
                }

                final JSONObject payload = event.data();
                final long revision = CompatHelper.readNonNegativeLong(payload, "revision");
                // readNonNegativeLong lets 0 through, so this check is what rejects revision 0.
                if (revision < 1L) {
                    throw CompatHelper.protocolError("Configuration revision must be positive");
                }

                final JSONObject capabilitiesJson = CompatHelper.readObject(payload, "capabilities");
                final LinkedHashMap capabilities = HomeSnapshot.parseCapabilities(capabilitiesJson);
                final JSONObject mediaLimits = CompatHelper.readObject(payload, "media_limits");
                realtimeEvent = new RealtimeUpdate(
                        Integer.valueOf(2).intValue(),
                        0,
                        null,
                        null,
                        null,
                        null,
                        new SessionTask(revision, capabilities, ChatSdkDispatcher.parseMediaLimits(mediaLimits))
                );
                break;
            }
            // Message events throw here; they must be built through the factory methods instead.
            case "message.recalled":
                throw CompatHelper.protocolError("message.recalled requires session identity");
            case "conversation.updated": {
                final Conversation updated = Conversation.fromJson(CompatHelper.readObject(data, "conversation"));
                // The key must be present even if its value is JSON null.
                if (!data.has("unread_delta")) {
                    throw CompatHelper.protocolError("unread_delta is missing");
                } else {
                    final Object unreadDelta = data.opt("unread_delta");
                    int delta;
                    // Any int is accepted as a delta, including negative values.
                    if (unreadDelta != null && unreadDelta != JSONObject.NULL) {
                        delta = CompatHelper.readIntInRange(data, "unread_delta", Integer.MIN_VALUE, Integer.MAX_VALUE);
                        realtimeEvent = new RealtimeUpdate(
                                Integer.valueOf(2).intValue(),
                                delta,
                                updated,
                                null,
                                null,
                                null,
                                null
                        );
                    } else {
                        // A null delta gives kind 3 with a zero count.
                        delta = Integer.valueOf(3).intValue();
                        realtimeEvent = new RealtimeUpdate(delta, 0, updated, null, null, null, null);
                    }
                }
                break;
            }
            case "notice.updated": {
                final JSONObject unread = CompatHelper.readObject(data, "unread");
                final int noticeCount = CompatHelper.readIntInRange(unread, "notice", 0, 100);
                // items is read only so that a missing array fails parsing.
                CompatHelper.readArray(data, "items");
                realtimeEvent = new RealtimeUpdate(Integer.valueOf(1).intValue(), noticeCount, null, null, null, null, null);
                break;
            }
            case "message.deleted":
                throw CompatHelper.protocolError("message.deleted requires session identity");
            case "message.created":
                throw CompatHelper.protocolError("message.created requires session identity");
            default:
                realtimeEvent = null;
        }

        return realtimeEvent;
    }

    public final ForwardResult resolve(final HomeSnapshot snapshot) throws ProtocolException {
        // A home answer that already holds the message (its row at the event's version or newer) counted it once.
        final Conversation known = this.conversationUpdate == null ? null
                : snapshot.findConversation(this.conversationUpdate.conversation.conversationId);
        // Example: a stored row at updatedAt 50 and an event row at 50 return the snapshot
        // untouched, with changed false.
        if (known != null && known.updatedAt >= this.conversationUpdate.conversation.updatedAt) {
            return new ForwardResult(snapshot, false);
        }
        HomeSnapshot state = this.applyUpdate(snapshot);
        final int messages = state.unreadMessages;
        final int notices = state.unreadNotices;
        UnreadCounts count = new UnreadCounts(messages, notices);
        // Kind 1 replaces the notice total outright and keeps the message total.
        if (this.kind == 1) {
            count = new UnreadCounts(messages, this.unreadCount);
        } else if (this.kind != 3 && messages != 100) {
            final RealtimeMessageEvent update = this.conversationUpdate;
            Conversation existing;
            if (update == null) {
                existing = null;
            } else {
                existing = state.findConversation(update.conversation.conversationId);
            }

            // Muted conversations with a missing unread count do not change the total.
            final int delta = update != null && update.unreadCountMissing && existing != null && existing.muted
                    ? 0
                    : this.unreadCount;
            // Widened to long so that a delta near Integer.MIN_VALUE cannot overflow. For example,
            // 98 + 5 clamps to 100 and 3 - 5 clamps to 0.
            final int clamped = (int) Math.max(0L, Math.min(100L, (long) messages + delta));
            count = new UnreadCounts(clamped, notices);
        }

        // changed is true for kind 3, whose delta was null, and for a negative delta against a
        // total of 100, which the step above left unlowered.
        final boolean changed = this.kind == 3 || (this.kind == 2 && messages == 100 && this.unreadCount < 0);
        return new ForwardResult(state.withLimits(count), changed);
    }

    public final HomeSnapshot applyUpdate(final HomeSnapshot snapshot) throws ProtocolException {
        // A config update returns early, so any conversation fields are ignored.
        if (this.config != null) {
            HomeSnapshot merged = snapshot;
            // Only a strictly newer revision is merged; an equal or older one keeps the snapshot.
            if (this.config.serial > snapshot.configurationRevision) {
                final LinkedHashMap capabilities = (LinkedHashMap) this.config.argument;
                // Incomplete capabilities throw rather than replace a complete set. Unread counts,
                // conversations and paging carry over unchanged.
                if (!capabilities.keySet().containsAll(HomeSnapshot.REQUIRED_CAPABILITIES)) {
                    throw CompatHelper.protocolError("Realtime capabilities are incomplete");
                }

                merged = new HomeSnapshot(
                        snapshot.unreadMessages,
                        snapshot.unreadNotices,
                        this.config.serial,
                        capabilities,
                        (ChatSdkDispatcher) this.config.target,
                        snapshot.conversations,
                        snapshot.nextCursor,
                        snapshot.hasMore
                );
            }
            return merged;
        }

        Conversation candidate;
        if (this.conversationUpdate != null) {
            final RealtimeMessageEvent update = this.conversationUpdate;
            final Conversation updated = update.conversation;
            Conversation existing = snapshot.findConversation(updated.conversationId);
            final int unreadDelta = update.unreadCount;
            candidate = RealtimeProtocol.mergeConversation(update.conversationJson, updated, existing, unreadDelta);
        } else {
            candidate = this.conversation;
        }

        // When several updates are present, later ones override the candidate: participant first,
        // then message.
        if (this.participantUpdate != null) {
            RecallEvent recall = this.participantUpdate;
            Conversation target = (Conversation) recall.target;
            Conversation existing = snapshot.findConversation(target.conversationId);
            candidate = RealtimeProtocol.mergeConversation(recall.conversationId, target, existing, 0);
        }

        if (this.messageUpdate != null) {
            ReadPositionTracker tracker = this.messageUpdate;
            Conversation owner = (Conversation) tracker.owner;
            Conversation existing = snapshot.findConversation(owner.conversationId);
            Conversation merged = RealtimeProtocol.mergeConversation((String) tracker.lock, owner, existing, 0);
            candidate = snapshot.findConversation(owner.conversationId);
            // The stored row is kept when it is newer than the merged one.
            if (candidate == null || merged.updatedAt >= candidate.updatedAt) {
                candidate = merged;
            }
        }

        // Without a candidate the snapshot comes back unchanged; otherwise the conversation is
        // inserted or replaced.
        return candidate != null ? snapshot.upsertConversation(candidate) : snapshot;
    }

    public final Conversation getConversation() {
        return this.conversation;
    }
}

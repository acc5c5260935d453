/*
 * Holds an immutable snapshot of one conversation, either direct (type 1) or group, decoded from
 * server JSON by fromJson. fromJson cross-checks the fields against each other and throws
 * ProtocolException on any mismatch. The merge and apply methods fold later updates in. Each
 * returns the same instance when nothing differs, or a full copy with only the changed fields, so
 * a reference comparison shows whether anything changed. validateSyncOrder checks two neighbours
 * of a sync list. isActiveAt combines type, role, all-muted flag and send ban with a server time.
 * toJson writes the fields back under the keys fromJson reads.
 */
package app.chat2;

import java.util.Locale;

import app.compat.CompatHelper;
import org.json.JSONException;
import org.json.JSONObject;

public final class Conversation {
    public final String conversationId;
    public final int type;
    public final String targetId;
    public final String name;
    public final String avatar;
    public final UserProfile peer;
    public final Presence peerPresence;
    public final ConversationDescription group;
    public final Integer memberCount;
    public final MemberRole groupRole;
    public final boolean allMuted;
    public final long sendForbiddenUntil;
    public final String lastMid;
    public final String lastSeq;
    public final String readSeq;
    public final String peerReadSeq;
    public final long announcementUpdatedAt;
    public final boolean announcementUnread;
    public final boolean mentionUnread;
    public final long updatedAt;
    public final long lastMessageTime;
    public final MessageSummary lastMessage;
    public final int unreadCount;
    public final boolean pinned;
    public final boolean muted;
    public final int state;

    public static Conversation fromJson(JSONObject json) throws ProtocolException {
        String conversationId = CompatHelper.readString(json, "conversation_id", 512, false);
        String typeName = CompatHelper.readString(json, "type", 16, false);
        int type = 0;
        // The wire name is compared with Helpers.conversationTypeName of each candidate code and
        // the first match is taken. If nothing matches, type stays 0 and is rejected below.
        for (int candidate : ArgChecks.validCodes(2)) {
            if (Helpers.conversationTypeName(candidate).equals(typeName)) {
                type = candidate;
                break;
            }
        }
        if (type == 0) {
            throw CompatHelper.protocolError("Conversation type is invalid");
        }
        String targetId = CompatHelper.readString(json, "target_id", 64, false);
        String name = CompatHelper.readString(json, "name", 100, false);
        String avatar = CompatHelper.readString(json, "avatar", 1024, true);
        // member_count is read as a nullable Long so that the direct branch can demand null and
        // the group branch can range-check it before narrowing.
        Long rawMemberCount = CompatHelper.readNullableLong(json, "member_count");
        boolean allMuted = CompatHelper.readBoolean(json, "all_muted");
        long sendForbiddenUntil = CompatHelper.readNonNegativeLong(json, "send_forbidden_until");
        if (sendForbiddenUntil < 0L) {
            throw CompatHelper.protocolError("send_forbidden_until is invalid");
        }
        ConversationDescription group;
        UserProfile peer = null;
        Presence peerPresence = null;
        Integer memberCount;
        MemberRole groupRole;
        // A direct conversation carries no member count, group role, all-muted flag or send ban,
        // and it must have a peer whose userId equals target_id.
        if (type == 1) {
            if (rawMemberCount != null) {
                throw CompatHelper.protocolError("Direct member_count must be null");
            }
            // org.json's isNull is true both for a missing key and for JSON null, so group_role
            // may be absent or null here.
            if (!json.isNull("group_role") || allMuted || sendForbiddenUntil != 0L) {
                throw CompatHelper.protocolError("Direct conversation contains group speaking state");
            }
            group = null;
            peer = UserProfile.fromJson(CompatHelper.readObject(json, "peer"));
            peerPresence = Presence.fromJson(json, "peer_presence");
            if (!targetId.equals(peer.userId)) {
                throw CompatHelper.protocolError("Direct conversation peer identity changed");
            }
            memberCount = null;
            groupRole = null;
        } else {
            // In a group, the embedded group object is optional; opt gives null for a missing key
            // and JSONObject.NULL for an explicit null, and both leave group null.
            Object rawGroup = json.opt("group");
            if (rawGroup instanceof JSONObject) {
                group = ConversationDescription.fromJson((JSONObject) rawGroup);
            } else if (rawGroup == null || rawGroup == JSONObject.NULL) {
                group = null;
            } else {
                throw CompatHelper.protocolError("group must be an object or null");
            }
            if (json.has("peer_presence") && !json.isNull("peer_presence")) {
                throw CompatHelper.protocolError("Group conversation contains peer presence");
            }
            // The upper bound keeps intValue from overflowing. For example, 3000000000 is rejected
            // rather than wrapping to a negative count.
            if (rawMemberCount == null || rawMemberCount < 1L || rawMemberCount > Integer.MAX_VALUE) {
                throw CompatHelper.protocolError("Group member_count is invalid");
            }
            memberCount = rawMemberCount.intValue();
            // When the group object is present, its id, member count and all-muted flag must
            // repeat the top-level values.
            if (group != null && (!targetId.equals(group.groupId)
                    || memberCount != group.memberCount
                    || allMuted != group.allMuted)) {
                throw CompatHelper.protocolError("Group conversation projection is inconsistent");
            }
            // The role name is upper-cased with Locale.US to match an enum constant, so "member"
            // becomes MEMBER. An unknown name is rethrown as a protocol error with the original
            // exception as cause.
            String roleName = CompatHelper.readString(json, "group_role", 8, false);
            try {
                groupRole = MemberRole.valueOf(roleName.toUpperCase(Locale.US));
            } catch (IllegalArgumentException exception) {
                throw new ProtocolException(ErrorCode.PROTOCOL_ERROR, "Invalid conversation group role", exception);
            }
        }
        // Sequences stay as decimal strings. read_seq may be absent or null, but when present it
        // must not exceed last_seq under compareByLengthThenValue.
        String lastMid = CompatHelper.readDecimalString(json, "last_mid");
        String lastSeq = CompatHelper.readDecimalString(json, "last_seq");
        String readSeq = json.has("read_seq") && !json.isNull("read_seq")
                ? CompatHelper.readDecimalString(json, "read_seq")
                : null;
        if (readSeq != null && CompatHelper.compareByLengthThenValue(readSeq, lastSeq) > 0) {
            throw CompatHelper.protocolError("Read sequence exceeds the conversation");
        }
        String peerReadSeq;
        // For a direct conversation, a missing or null peer_read_seq becomes "0" and must not pass
        // last_seq. A group must send none and stores null.
        if (type == 1) {
            peerReadSeq = json.has("peer_read_seq") && !json.isNull("peer_read_seq")
                    ? CompatHelper.readDecimalString(json, "peer_read_seq")
                    : "0";
            if (CompatHelper.compareByLengthThenValue(peerReadSeq, lastSeq) > 0) {
                throw CompatHelper.protocolError("Peer read sequence exceeds the conversation");
            }
        } else {
            if (json.has("peer_read_seq") && !json.isNull("peer_read_seq")) {
                throw CompatHelper.protocolError("Group peer_read_seq must be null");
            }
            peerReadSeq = null;
        }
        long announcementUpdatedAt = CompatHelper.readNonNegativeLong(json, "announcement_updated_at");
        boolean announcementUnread = CompatHelper.readBoolean(json, "announcement_unread");
        boolean mentionUnread = CompatHelper.readBoolean(json, "mention_unread");
        // A direct conversation has no announcement or mention state at all, and an unread
        // announcement needs a nonzero timestamp.
        if (announcementUpdatedAt < 0L
                || type == 1 && (announcementUpdatedAt != 0L || announcementUnread)
                || type == 1 && mentionUnread
                || announcementUnread && announcementUpdatedAt == 0L) {
            throw CompatHelper.protocolError("Conversation announcement state is invalid");
        }
        // With an embedded group, the announcement timestamps must be equal, and unread is only
        // allowed when the group still has announcement text.
        if (group != null && (announcementUpdatedAt != group.announcementUpdatedAt
                || announcementUnread && group.announcement == null)) {
            throw CompatHelper.protocolError("Group announcement state is inconsistent");
        }
        long updatedAt = CompatHelper.readNonNegativeLong(json, "updated_at");
        long lastMessageTime = CompatHelper.readNonNegativeLong(json, "last_message_time");
        Object rawLast = json.opt("last_message");
        MessageSummary lastMessage;
        // The last message's mid and conversation_seq must be positive decimals. Its status is
        // matched by name the same way as the type. A status other than 1 may carry no text or
        // file name. Its times must not run backwards, and the conversation must be at least as
        // recent as the message.
        if (rawLast instanceof JSONObject) {
            JSONObject message = (JSONObject) rawLast;
            String messageMid = CompatHelper.readPositiveDecimalString(message, "mid");
            String messageSeq = CompatHelper.readPositiveDecimalString(message, "conversation_seq");
            String senderId = CompatHelper.readValidatedString(message, "sender_id", 64, false);
            String senderName = CompatHelper.readValidatedString(message, "sender_name", 80, true);
            MessageType messageType = MessageType.fromWireName(CompatHelper.readString(message, "type", 16, false));
            String statusName = CompatHelper.readString(message, "status", 16, false);
            int status = 0;
            for (int candidate : ArgChecks.validCodes(3)) {
                if (Helpers.typeName(candidate).equals(statusName)) {
                    status = candidate;
                    break;
                }
            }
            if (status == 0) {
                throw CompatHelper.protocolError("Message status is invalid");
            }
            String text = CompatHelper.readNullableString(message, "text");
            String fileName = CompatHelper.readValidatedString(message, "file_name", 255, true);
            long createdAt = CompatHelper.readNonNegativeLong(message, "created_at");
            long messageUpdatedAt = CompatHelper.readNonNegativeLong(message, "updated_at");
            if (messageUpdatedAt < createdAt) {
                throw CompatHelper.protocolError("Last message update time is invalid");
            }
            if (status != 1 && (text != null || fileName != null)) {
                throw CompatHelper.protocolError("Hidden last message exposed content");
            }
            lastMessage = new MessageSummary(messageMid, messageSeq, senderId, senderName, messageType,
                    status, text, fileName, createdAt, messageUpdatedAt);
            // The summary must be the message the conversation's lastMid and lastSeq point at.
            if (!lastMid.equals(messageMid) || !lastSeq.equals(messageSeq)) {
                throw CompatHelper.protocolError("Conversation and last message sequence do not match");
            }
            if (updatedAt < messageUpdatedAt) {
                throw CompatHelper.protocolError("Conversation update time is older than its last message");
            }
        } else {
            // A value that is neither an object nor null is rejected. The key itself must exist,
            // because opt returns null for a missing key but JSONObject.NULL for an explicit null.
            if (rawLast != null && rawLast != JSONObject.NULL) {
                throw CompatHelper.protocolError("last_message must be an object or null");
            }
            if (!json.has("last_message")) {
                throw CompatHelper.protocolError("last_message is missing");
            }
            lastMessage = null;
        }
        // A conversation without a last message is allowed only when both lastMid and lastSeq are
        // "0".
        if (lastMessage == null && (!"0".equals(lastMid) || !"0".equals(lastSeq))) {
            throw CompatHelper.protocolError("A non-empty conversation must include its last message");
        }
        // The unread count is read with bounds 0 and 100.
        int unreadCount = CompatHelper.readIntInRange(json, "unread_count", 0, 100);
        boolean pinned = CompatHelper.readBoolean(json, "pinned");
        boolean muted = CompatHelper.readBoolean(json, "muted");
        String stateName = CompatHelper.readString(json, "state", 16, false);
        int state = 0;
        for (int candidate : ArgChecks.validCodes(2)) {
            if (Helpers.conversationStateName(candidate).equals(stateName)) {
                state = candidate;
                break;
            }
        }
        if (state == 0) {
            throw CompatHelper.protocolError("Conversation state is invalid");
        }
        // State 2 must have no unread messages and must not be pinned, and state 1 must have a
        // last message; together with the check above, state 1 therefore also needs nonzero
        // lastMid or lastSeq.
        if (state == 2 && (unreadCount != 0 || pinned)) {
            throw CompatHelper.protocolError("A hidden conversation must be read and unpinned");
        }
        if (state == 1 && lastMessage == null) {
            throw CompatHelper.protocolError("A visible conversation must not be empty");
        }
        return new Conversation(conversationId, type, targetId, name, avatar, peer, peerPresence,
                group, memberCount, groupRole, allMuted, sendForbiddenUntil, lastMid, lastSeq,
                readSeq, peerReadSeq, announcementUpdatedAt, announcementUnread, mentionUnread,
                updatedAt, lastMessageTime, lastMessage, unreadCount, pinned, muted, state);
    }

    /**
     * Checks one adjacent pair of a sync list: pinned entries come first, then each pinned group
     * runs by non-increasing lastMessageTime. An unpinned entry followed by a pinned one fails.
     * Two unpinned entries at times 50 then 70 fail. Equal times pass.
     */
    public static void validateSyncOrder(Conversation previous, Conversation next)
            throws ProtocolException {
        if (!previous.pinned && next.pinned) {
            throw CompatHelper.protocolError("Sync conversations are not ordered by pinned state");
        }
        if (previous.pinned == next.pinned && previous.lastMessageTime < next.lastMessageTime) {
            throw CompatHelper.protocolError("Sync conversations are not ordered by message time");
        }
    }

    /**
     * Stores the values as given without any checks; the validation lives in fromJson.
     */
    public Conversation(
            String conversationId,
            int type,
            String targetId,
            String name,
            String avatar,
            UserProfile peer,
            Presence peerPresence,
            ConversationDescription group,
            Integer memberCount,
            MemberRole groupRole,
            boolean allMuted,
            long sendForbiddenUntil,
            String lastMid,
            String lastSeq,
            String readSeq,
            String peerReadSeq,
            long announcementUpdatedAt,
            boolean announcementUnread,
            boolean mentionUnread,
            long updatedAt,
            long lastMessageTime,
            MessageSummary lastMessage,
            int unreadCount,
            boolean pinned,
            boolean muted,
            int state
    ) {
        this.conversationId = conversationId;
        this.type = type;
        this.targetId = targetId;
        this.name = name;
        this.avatar = avatar;
        this.peer = peer;
        this.peerPresence = peerPresence;
        this.group = group;
        this.memberCount = memberCount;
        this.groupRole = groupRole;
        this.allMuted = allMuted;
        this.sendForbiddenUntil = sendForbiddenUntil;
        this.lastMid = lastMid;
        this.lastSeq = lastSeq;
        this.readSeq = readSeq;
        this.peerReadSeq = peerReadSeq;
        this.announcementUpdatedAt = announcementUpdatedAt;
        this.announcementUnread = announcementUnread;
        this.mentionUnread = mentionUnread;
        this.updatedAt = updatedAt;
        this.lastMessageTime = lastMessageTime;
        this.lastMessage = lastMessage;
        this.unreadCount = unreadCount;
        this.pinned = pinned;
        this.muted = muted;
        this.state = state;
    }

    /**
     * A direct conversation always yields true. A group needs a role, must not be MEMBER while
     * all-muted is set, and needs sendForbiddenUntil at or before serverTime. With a ban until
     * 1000, a server time of 999 gives false and 1000 gives true.
     */
    public boolean isActiveAt(long serverTime) {
        return type == 1
                || groupRole != null
                && (groupRole != MemberRole.MEMBER || !allMuted)
                && sendForbiddenUntil <= serverTime;
    }

    /**
     * Works in two steps. First, if this copy has no readSeq and the reloaded one with the same id
     * has a readSeq not past this lastSeq, that value is adopted and the method recurses. The
     * recursion skips the first step because readSeq is now set. Second, for direct conversations
     * only, peerReadSeq moves forward to the reloaded value.
     */
    public Conversation mergeWith(Conversation reloaded) {
        if (readSeq == null
                && reloaded.readSeq != null
                && conversationId.equals(reloaded.conversationId)
                && CompatHelper.compareByLengthThenValue(reloaded.readSeq, lastSeq) <= 0) {
            return new Conversation(conversationId, type, targetId, name, avatar, peer,
                    peerPresence, group, memberCount, groupRole, allMuted, sendForbiddenUntil,
                    lastMid, lastSeq, reloaded.readSeq, peerReadSeq,
                    announcementUpdatedAt, announcementUnread, mentionUnread, updatedAt,
                    lastMessageTime, lastMessage, unreadCount, pinned, muted, state).mergeWith(reloaded);
        }
        // The peer read sequence only advances. It must be strictly greater than the current one
        // and not beyond lastSeq, so "5" to "5" or "5" to "3" returns this unchanged.
        if (type != 1
                || reloaded.type != 1
                || !conversationId.equals(reloaded.conversationId)
                || !targetId.equals(reloaded.targetId)
                || peerReadSeq == null
                || reloaded.peerReadSeq == null
                || CompatHelper.compareByLengthThenValue(reloaded.peerReadSeq, peerReadSeq) <= 0
                || CompatHelper.compareByLengthThenValue(reloaded.peerReadSeq, lastSeq) > 0) {
            return this;
        }
        // Every other field, including readSeq and lastSeq, stays as this copy has it.
        return new Conversation(conversationId, type, targetId, name, avatar, peer,
                peerPresence, group, memberCount, groupRole, allMuted, sendForbiddenUntil,
                lastMid, lastSeq, readSeq, reloaded.peerReadSeq,
                announcementUpdatedAt, announcementUnread, mentionUnread, updatedAt,
                lastMessageTime, lastMessage, unreadCount, pinned, muted, state);
    }

    /**
     * Applies only to a direct conversation whose id and target match the payload. A changed peer
     * id or userId throws. The display name is always taken from the payload, while peer and
     * avatar change only for a strictly newer profile.
     */
    public Conversation applyFriendProfile(ConversationProfile payload) throws ProtocolException {
        if (type != 1 || !conversationId.equals(payload.conversationId) || !targetId.equals(payload.user.userId)) {
            return this;
        }
        UserProfile nextPeer = payload.user;
        String nextAvatar = nextPeer.avatar;
        if (peer != null) {
            if (!peer.id.equals(nextPeer.id) || !peer.userId.equals(nextPeer.userId)) {
                throw CompatHelper.protocolError("Friend profile identity changed");
            }
            // An older or equal profile keeps the current peer and avatar.
            if (nextPeer.profileUpdatedAt <= peer.profileUpdatedAt) {
                nextPeer = peer;
                nextAvatar = avatar;
            }
        }
        // The peer is compared by reference, so a newer profile object always yields a new copy
        // even when its values are equal.
        if (name.equals(payload.displayName)
                && nextAvatar.equals(avatar)
                && nextPeer == peer) {
            return this;
        }
        return new Conversation(conversationId, type, targetId, payload.displayName, nextAvatar,
                nextPeer, peerPresence, group, memberCount, groupRole, allMuted,
                sendForbiddenUntil, lastMid, lastSeq, readSeq, peerReadSeq,
                announcementUpdatedAt, announcementUnread, mentionUnread, updatedAt,
                lastMessageTime, lastMessage, unreadCount, pinned, muted, state);
    }

    /**
     * Applies only to type 2 with a matching group id. The name follows the group name unless it
     * had diverged from the previous group name; a missing previous group means the name is taken.
     * updatedAt never moves backwards because it takes the larger of the two values.
     */
    public Conversation applyGroup(ConversationDescription nextGroup) {
        if (type != 2 || !targetId.equals(nextGroup.groupId)) {
            return this;
        }
        // A locally renamed conversation keeps its own name.
        String nextName = group == null || name.equals(group.name) ? nextGroup.name : name;
        long nextUpdatedAt = Math.max(updatedAt, nextGroup.conversationUpdatedAt);
        long nextAnnouncementUpdatedAt = announcementUpdatedAt;
        boolean nextAnnouncementUnread = announcementUnread;
        // A newer announcement is adopted and counts as unread if it has text. At the same
        // timestamp, cleared text turns unread off; an older timestamp is ignored. For example,
        // unread at 100 followed by a group at 100 with a null announcement becomes read.
        if (nextGroup.announcementUpdatedAt > announcementUpdatedAt) {
            nextAnnouncementUpdatedAt = nextGroup.announcementUpdatedAt;
            nextAnnouncementUnread = nextGroup.announcement != null;
        } else if (nextGroup.announcementUpdatedAt == announcementUpdatedAt
                && nextGroup.announcement == null) {
            nextAnnouncementUnread = false;
        }
        // Besides the derived values, the group object must be equal and the member count present
        // and equal for this to be returned.
        if (name.equals(nextName)
                && avatar.equals(nextGroup.avatar)
                && nextGroup.equals(group)
                && memberCount != null
                && memberCount == nextGroup.memberCount
                && allMuted == nextGroup.allMuted
                && nextAnnouncementUpdatedAt == announcementUpdatedAt
                && nextAnnouncementUnread == announcementUnread
                && nextUpdatedAt == updatedAt) {
            return this;
        }
        // Avatar, group, member count and all-muted always come from the new group, while
        // groupRole and sendForbiddenUntil are kept.
        return new Conversation(conversationId, type, targetId, nextName, nextGroup.avatar,
                peer, peerPresence, nextGroup, nextGroup.memberCount, groupRole,
                nextGroup.allMuted, sendForbiddenUntil, lastMid, lastSeq, readSeq,
                peerReadSeq, nextAnnouncementUpdatedAt, nextAnnouncementUnread, mentionUnread,
                nextUpdatedAt, lastMessageTime, lastMessage, unreadCount, pinned, muted, state);
    }

    /**
     * Takes name, icon, member count, role, mute, send ban and announcement state wholesale from
     * the membership payload, with no timestamp ordering. The embedded group and updatedAt stay as
     * they are.
     */
    public Conversation applyGroupInfo(GroupMembership payload) {
        if (type != 2 || !targetId.equals(payload.groupId)) {
            return this;
        }
        if (name.equals(payload.displayName)
                && avatar.equals(payload.groupIcon)
                && memberCount != null
                && memberCount == payload.groupMemberCount
                && groupRole == payload.role
                && allMuted == payload.muted
                && sendForbiddenUntil == payload.sendForbiddenUntil
                && announcementUpdatedAt == payload.announcementVersion
                && announcementUnread == payload.announcementUnread) {
            return this;
        }
        return new Conversation(conversationId, type, targetId, payload.displayName,
                payload.groupIcon, peer, peerPresence, group, payload.groupMemberCount,
                payload.role, payload.muted, payload.sendForbiddenUntil, lastMid, lastSeq,
                readSeq, peerReadSeq, payload.announcementVersion, payload.announcementUnread,
                mentionUnread, updatedAt, lastMessageTime, lastMessage, unreadCount,
                pinned, muted, state);
    }

    /**
     * commit.first is cast to the peer profile and commit.second to the new presence. The existing
     * presence merges with the new one, and the result is compared by reference to decide whether
     * anything changed.
     */
    public Conversation applyPeerPresence(CacheStore commit) throws ProtocolException {
        if (type != 1 || !targetId.equals(((UserProfile) commit.first).userId)) {
            return this;
        }
        Presence nextPresence = (Presence) commit.second;
        Presence merged = peerPresence == null ? nextPresence : peerPresence.merge(nextPresence);
        if (merged == peerPresence) {
            return this;
        }
        return new Conversation(conversationId, type, targetId, name, avatar, peer, merged,
                group, memberCount, groupRole, allMuted, sendForbiddenUntil, lastMid,
                lastSeq, readSeq, peerReadSeq, announcementUpdatedAt, announcementUnread,
                mentionUnread, updatedAt, lastMessageTime, lastMessage, unreadCount, pinned,
                muted, state);
    }

    /**
     * commit.first is the peer and commit.second is an optional ConversationProfile. A direct
     * conversation with this target merges the peer. When the merge changes it, the name comes
     * from the event, or else follows the new nickname if the old name equalled the old nickname,
     * and the avatar comes from the new peer.
     */
    public Conversation applyPeer(CacheStore commit) throws ProtocolException {
        UserProfile nextPeer = (UserProfile) commit.first;
        String nextName = name;
        String nextAvatar = avatar;
        UserProfile resolvedPeer = peer;
        if (type == 1 && targetId.equals(nextPeer.userId)) {
            resolvedPeer = peer == null ? nextPeer : peer.merge(nextPeer);
            if (resolvedPeer != peer) {
                ConversationProfile event = (ConversationProfile) commit.second;
                if (event == null) {
                    // If no peer was known before, the current name is kept.
                    nextName = peer != null && name.equals(peer.nickname) ? nextPeer.nickname : name;
                } else {
                    nextName = event.displayName;
                }
                nextAvatar = nextPeer.avatar;
            }
        }
        MessageSummary resolvedLast = lastMessage;
        // This runs for any conversation type: a last message sent by this user gets its sender
        // name refreshed to the new nickname.
        if (lastMessage != null
                && lastMessage.senderId != null
                && lastMessage.senderId.equals(nextPeer.userId)
                && !nextPeer.nickname.equals(lastMessage.senderName)) {
            resolvedLast = new MessageSummary(lastMessage.mid, lastMessage.conversationSeq,
                    lastMessage.senderId, nextPeer.nickname, lastMessage.type,
                    lastMessage.status, lastMessage.text, lastMessage.fileName,
                    lastMessage.createdAt, lastMessage.updatedAt);
        }
        if (resolvedPeer == peer
                && nextName.equals(name)
                && nextAvatar.equals(avatar)
                && resolvedLast == lastMessage) {
            return this;
        }
        return new Conversation(conversationId, type, targetId, nextName, nextAvatar,
                resolvedPeer, peerPresence, group, memberCount, groupRole, allMuted,
                sendForbiddenUntil, lastMid, lastSeq, readSeq, peerReadSeq, announcementUpdatedAt,
                announcementUnread, mentionUnread, updatedAt, lastMessageTime, resolvedLast,
                unreadCount, pinned, muted, state);
    }

    /**
     * Writes every field under the keys fromJson reads, with nulls as JSONObject.NULL. The group
     * role is written lower-cased, which the upper-casing in fromJson turns back into the same
     * enum name. A group status of 1 is written as "active" and any other value as "dissolved".
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("conversation_id", conversationId)
                .put("type", Helpers.conversationTypeName(type))
                .put("target_id", targetId)
                .put("name", name)
                .put("avatar", avatar)
                .put("peer", peer == null ? JSONObject.NULL : peer.toJson())
                .put("peer_presence", peerPresence == null ? JSONObject.NULL : new JSONObject()
                        .put("online", peerPresence.online)
                        .put("online_updated_at", peerPresence.onlineUpdatedAt))
                .put("group", group == null ? JSONObject.NULL : new JSONObject()
                        .put("group_id", group.groupId)
                        .put("owner_id", group.ownerId)
                        .put("name", group.name)
                        .put("avatar", group.avatar)
                        .put("avatar_custom", group.avatarCustom)
                        .put("announcement", group.announcement == null ? JSONObject.NULL : group.announcement)
                        .put("announcement_author_id", group.announcementAuthorId == null ? JSONObject.NULL : group.announcementAuthorId)
                        .put("announcement_author_name", group.announcementAuthorName == null ? JSONObject.NULL : group.announcementAuthorName)
                        .put("announcement_updated_at", group.announcementUpdatedAt)
                        .put("all_muted", group.allMuted)
                        .put("join_approval_required", group.joinApprovalRequired)
                        .put("member_count", group.memberCount)
                        .put("unread_mode", group.unreadMode)
                        .put("last_mid", group.lastMid)
                        .put("last_seq", group.lastSeq)
                        .put("last_message_at", group.lastMessageAt)
                        .put("conversation_updated_at", group.conversationUpdatedAt)
                        .put("created_at", group.createdAt)
                        .put("updated_at", group.updatedAt)
                        .put("status", group.status == 1 ? "active" : "dissolved"))
                .put("member_count", memberCount == null ? JSONObject.NULL : memberCount)
                .put("group_role", groupRole == null ? JSONObject.NULL : groupRole.name().toLowerCase(Locale.US))
                .put("all_muted", allMuted)
                .put("send_forbidden_until", sendForbiddenUntil)
                .put("last_mid", lastMid)
                .put("last_seq", lastSeq)
                .put("read_seq", readSeq == null ? JSONObject.NULL : readSeq)
                .put("peer_read_seq", peerReadSeq == null ? JSONObject.NULL : peerReadSeq)
                .put("announcement_updated_at", announcementUpdatedAt)
                .put("announcement_unread", announcementUnread)
                .put("mention_unread", mentionUnread)
                .put("updated_at", updatedAt)
                .put("last_message_time", lastMessageTime)
                .put("last_message", lastMessage == null ? JSONObject.NULL : new JSONObject()
                        .put("mid", lastMessage.mid)
                        .put("conversation_seq", lastMessage.conversationSeq)
                        .put("sender_id", lastMessage.senderId == null ? JSONObject.NULL : lastMessage.senderId)
                        .put("sender_name", lastMessage.senderName == null ? JSONObject.NULL : lastMessage.senderName)
                        .put("type", lastMessage.type.wireName)
                        .put("status", Helpers.typeName(lastMessage.status))
                        .put("text", lastMessage.text == null ? JSONObject.NULL : lastMessage.text)
                        .put("file_name", lastMessage.fileName == null ? JSONObject.NULL : lastMessage.fileName)
                        .put("created_at", lastMessage.createdAt)
                        .put("updated_at", lastMessage.updatedAt))
                .put("unread_count", unreadCount)
                .put("pinned", pinned)
                .put("muted", muted)
                .put("state", Helpers.conversationStateName(state));
    }
}

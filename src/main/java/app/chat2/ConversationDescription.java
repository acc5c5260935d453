/*
 * Holds one group as the server describes it in immutable fields and builds it from JSON with
 * fromJson. fromJson checks unread_mode and status before reading any other key, turns the status
 * name into its number, then reads each key through CompatHelper with a length or range limit.
 * equals and hashCode use the same twenty fields, so a description can serve as a map key or set
 * member and can be compared across snapshots. isActive looks only at status.
 */
package app.chat2;

import app.compat.CompatHelper;

import java.util.Objects;

import org.json.JSONObject;

/**
 * A group as the server describes it (the "group" object of conversations, memberships and
 * notices). status is 1 active, 2 dissolved. Equality covers every field, so an unchanged group
 * leaves the snapshots that hold it unchanged.
 */
public final class ConversationDescription {
    public final String groupId;
    public final String ownerId;
    public final String name;
    public final String avatar;
    public final boolean avatarCustom;
    public final String announcement;
    public final String announcementAuthorId;
    public final String announcementAuthorName;
    public final long announcementUpdatedAt;
    public final boolean allMuted;
    public final boolean joinApprovalRequired;
    /**
     * fromJson reads this with a range of 0 to Integer.MAX_VALUE, so a parsed group never has a
     * negative count.
     */
    public final int memberCount;
    public final String unreadMode;
    /**
     * Kept as the decimal string that readDecimalString returns, so equals compares this text
     * exactly rather than as a number.
     */
    public final String lastMid;
    public final String lastSeq;
    public final long lastMessageAt;
    public final long conversationUpdatedAt;
    public final long createdAt;
    public final long updatedAt;
    /**
     * fromJson sets only 1 or 2 here. The constructor accepts any int, and isActive then treats
     * every value other than 1 as not active.
     */
    public final int status;

    /**
     * Stores its arguments without checking them. A caller that does not go through fromJson must
     * supply valid values, and non-null ones wherever equals dereferences a field.
     */
    public ConversationDescription(String groupId, String ownerId, String name, String avatar, boolean avatarCustom,
            String announcement, String announcementAuthorId, String announcementAuthorName,
            long announcementUpdatedAt, boolean allMuted, boolean joinApprovalRequired, int memberCount,
            String unreadMode, String lastMid, String lastSeq, long lastMessageAt, long conversationUpdatedAt,
            long createdAt, long updatedAt, int status) {
        this.groupId = groupId;
        this.ownerId = ownerId;
        this.name = name;
        this.avatar = avatar;
        this.avatarCustom = avatarCustom;
        this.announcement = announcement;
        this.announcementAuthorId = announcementAuthorId;
        this.announcementAuthorName = announcementAuthorName;
        this.announcementUpdatedAt = announcementUpdatedAt;
        this.allMuted = allMuted;
        this.joinApprovalRequired = joinApprovalRequired;
        this.memberCount = memberCount;
        this.unreadMode = unreadMode;
        this.lastMid = lastMid;
        this.lastSeq = lastSeq;
        this.lastMessageAt = lastMessageAt;
        this.conversationUpdatedAt = conversationUpdatedAt;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.status = status;
    }

    /** True while the group exists (status 1); a dissolved group (2) can no longer be opened. */
    public boolean isActive() {
        return status == 1;
    }

    /**
     * Reads the keys Conversation.toJson writes. unread_mode must be "fanout" or "sequence" and
     * status "active" or "dissolved"; any other value, type or length fails the whole group.
     */
    public static ConversationDescription fromJson(JSONObject json) throws ProtocolException {
        // unread_mode is checked first, so a group with a bad mode fails with this message even
        // when other keys are also invalid.
        String unreadMode = CompatHelper.readString(json, "unread_mode", 16, false);
        if (!"fanout".equals(unreadMode) && !"sequence".equals(unreadMode)) {
            throw CompatHelper.protocolError("Group unread_mode is invalid");
        }
        String statusName = CompatHelper.readString(json, "status", 16, false);
        int status;
        // The match is exact and case-sensitive. For example, "dissolved" becomes 2, while
        // "Active" or "closed" throws.
        if ("active".equals(statusName)) {
            status = 1;
        } else if ("dissolved".equals(statusName)) {
            status = 2;
        } else {
            throw CompatHelper.protocolError("Group status is invalid");
        }
        // The arguments must follow the constructor's parameter order. Many neighbours share a
        // type (Strings, longs, booleans), so swapping two of them would still compile and
        // silently mix up fields.
        return new ConversationDescription(
                CompatHelper.readString(json, "group_id", 32, false),
                CompatHelper.readString(json, "owner_id", 64, false),
                CompatHelper.readString(json, "name", 100, false),
                CompatHelper.readString(json, "avatar", 1024, true),
                CompatHelper.readBoolean(json, "avatar_custom"),
                CompatHelper.readValidatedString(json, "announcement", 4000, false),
                CompatHelper.readValidatedString(json, "announcement_author_id", 64, false),
                CompatHelper.readValidatedString(json, "announcement_author_name", 80, true),
                CompatHelper.readNonNegativeLong(json, "announcement_updated_at"),
                CompatHelper.readBoolean(json, "all_muted"),
                CompatHelper.readBoolean(json, "join_approval_required"),
                CompatHelper.readIntInRange(json, "member_count", 0, Integer.MAX_VALUE),
                unreadMode,
                CompatHelper.readDecimalString(json, "last_mid"),
                CompatHelper.readDecimalString(json, "last_seq"),
                CompatHelper.readNonNegativeLong(json, "last_message_at"),
                CompatHelper.readNonNegativeLong(json, "conversation_updated_at"),
                CompatHelper.readNonNegativeLong(json, "created_at"),
                CompatHelper.readNonNegativeLong(json, "updated_at"),
                status);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ConversationDescription)) {
            return false;
        }
        ConversationDescription that = (ConversationDescription) other;
        // The primitive fields are compared first, so most unequal pairs are rejected before any
        // string comparison. Only the three announcement fields are compared null-tolerantly;
        // groupId, ownerId, name, avatar, unreadMode, lastMid and lastSeq are dereferenced and
        // must be non-null on this object.
        return avatarCustom == that.avatarCustom
                && announcementUpdatedAt == that.announcementUpdatedAt
                && allMuted == that.allMuted
                && joinApprovalRequired == that.joinApprovalRequired
                && memberCount == that.memberCount
                && lastMessageAt == that.lastMessageAt
                && conversationUpdatedAt == that.conversationUpdatedAt
                && createdAt == that.createdAt
                && updatedAt == that.updatedAt
                && status == that.status
                && groupId.equals(that.groupId)
                && ownerId.equals(that.ownerId)
                && name.equals(that.name)
                && avatar.equals(that.avatar)
                && Objects.equals(announcement, that.announcement)
                && Objects.equals(announcementAuthorId, that.announcementAuthorId)
                && Objects.equals(announcementAuthorName, that.announcementAuthorName)
                && unreadMode.equals(that.unreadMode)
                && lastMid.equals(that.lastMid)
                && lastSeq.equals(that.lastSeq);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so two equal descriptions always share a
        // hash. Objects.hash boxes the primitives and tolerates null values.
        return Objects.hash(groupId, ownerId, name, avatar, avatarCustom, announcement, announcementAuthorId,
                announcementAuthorName, announcementUpdatedAt, allMuted, joinApprovalRequired, memberCount,
                unreadMode, lastMid, lastSeq, lastMessageAt, conversationUpdatedAt, createdAt, updatedAt, status);
    }
}

/*
 * Builds an immutable snapshot of the user's membership in one group from a JSON object with
 * "group" and "membership" parts. withGroup later merges fresher group descriptions into the
 * snapshot. The display name is the remark, or the group name when the remark is empty. Equality
 * covers every field, so withGroup can return the existing instance when a merge changes nothing.
 */
package app.chat2;

import java.util.Locale;
import java.util.Objects;

import app.compat.CompatHelper;
import org.json.JSONObject;

public final class GroupMembership {
    public final String conversationId;
    public final String groupId;
    public final String groupName;
    public final String groupIcon;
    public final int groupMemberCount;
    public final String remark, displayName;
    public final MemberRole role; public final boolean muted;
    public final long sendForbiddenUntil, announcementVersion, joinedAt, updatedAt;
    public final boolean announcementUnread;

    public GroupMembership(String conversationId, String groupId, String groupName, String groupIcon, int groupMemberCount, String remark, String displayName, MemberRole role, boolean muted, long sendForbiddenUntil, long announcementVersion, boolean announcementUnread, long joinedAt, long updatedAt) {
        this.conversationId = conversationId; this.groupId = groupId; this.groupName = groupName; this.groupIcon = groupIcon; this.groupMemberCount = groupMemberCount; this.remark = remark; this.displayName = displayName; this.role = role; this.muted = muted; this.sendForbiddenUntil = sendForbiddenUntil; this.announcementVersion = announcementVersion; this.announcementUnread = announcementUnread; this.joinedAt = joinedAt; this.updatedAt = updatedAt;
    }

    /**
     * Rejects a membership whose status is not "active", a role with no matching enum constant,
     * and an unread flag set while the group has no announcement.
     */
    public static GroupMembership fromJson(JSONObject json) throws ProtocolException {
        ConversationDescription group = ConversationDescription.fromJson(CompatHelper.readObject(json, "group"));
        JSONObject membership = CompatHelper.readObject(json, "membership");
        if (!"active".equals(CompatHelper.readString(membership, "status", 16, false))) throw CompatHelper.protocolError("Membership is not active");
        String roleName = CompatHelper.readString(membership, "role", 8, false);
        MemberRole role;
        try {
            // Locale.US keeps the upper-casing free of locale-specific case rules, so a lower-case
            // role string maps to the upper-case constant on any device.
            role = MemberRole.valueOf(roleName.toUpperCase(Locale.US));
        } catch (IllegalArgumentException exception) {
            throw new ProtocolException(ErrorCode.PROTOCOL_ERROR, "Invalid group role", exception, 0);
        }
        String remark = CompatHelper.readString(membership, "remark", 80, true);
        boolean announcementUnread = CompatHelper.readBoolean(membership, "announcement_unread");
        if (announcementUnread && group.announcement == null) throw CompatHelper.protocolError("Group announcement state is inconsistent");
        // Muted comes from the group's allMuted, and the announcement version starts at the
        // group's announcementUpdatedAt. Remark, role, send_forbidden_until and the timestamps
        // come from the membership part.
        return new GroupMembership(CompatHelper.readString(membership, "conversation_id", 255, false), group.groupId, group.name, group.avatar, group.memberCount, remark, remark.isEmpty() ? group.name : remark, role, group.allMuted, parseSendForbiddenUntil(membership), group.announcementUpdatedAt, announcementUnread, CompatHelper.readNonNegativeLong(membership, "joined_at"), CompatHelper.readNonNegativeLong(membership, "updated_at"));
    }

    public final GroupMembership withGroup(ConversationDescription group) {
        // A description of a different group leaves this membership unchanged.
        if (!groupId.equals(group.groupId)) return this;
        String effectiveRemark = remark.isEmpty() ? group.name : remark;
        // A newer announcement timestamp sets unread exactly when an announcement exists. The same
        // timestamp with the announcement removed clears it. Anything else keeps the current flag.
        // Example: version 100 and a group at 120 with an announcement gives unread true; a group
        // at 90 keeps 100 and the old flag.
        boolean newAnnouncement = group.announcementUpdatedAt > announcementVersion ? group.announcement != null : group.announcementUpdatedAt == announcementVersion && group.announcement == null ? false : announcementUnread;
        // The version only moves forward, and only in the same two cases that reset the unread
        // flag above.
        long newAnnouncementVersion = group.announcementUpdatedAt > announcementVersion || (group.announcementUpdatedAt == announcementVersion && group.announcement == null) ? group.announcementUpdatedAt : announcementVersion;
        // Remark, role, send limit and join time carry over. updatedAt takes the larger value, so
        // an older group description cannot lower it.
        GroupMembership updated = new GroupMembership(conversationId, groupId, group.name, group.avatar, group.memberCount, remark, effectiveRemark, role, group.allMuted, sendForbiddenUntil, newAnnouncementVersion, newAnnouncement, joinedAt, Math.max(updatedAt, group.updatedAt));
        // A merge that changes nothing yields the same instance rather than an equal copy.
        return equals(updated) ? this : updated;
    }

    public static long parseSendForbiddenUntil(JSONObject membership) throws ProtocolException {
        long value = CompatHelper.readNonNegativeLong(membership, "send_forbidden_until");
        if (value < 0) throw CompatHelper.protocolError("send_forbidden_until is invalid");
        return value;
    }

    @Override public boolean equals(Object other){if(this==other)return true; if(!(other instanceof GroupMembership))return false; GroupMembership g=(GroupMembership)other; return groupMemberCount==g.groupMemberCount&&muted==g.muted&&sendForbiddenUntil==g.sendForbiddenUntil&&joinedAt==g.joinedAt&&announcementVersion==g.announcementVersion&&announcementUnread==g.announcementUnread&&updatedAt==g.updatedAt&&conversationId.equals(g.conversationId)&&groupId.equals(g.groupId)&&groupName.equals(g.groupName)&&groupIcon.equals(g.groupIcon)&&remark.equals(g.remark)&&displayName.equals(g.displayName)&&role==g.role;}
    /**
     * Primitives are boxed so Objects.hash covers the same fields that equals compares.
     */
    @Override public int hashCode(){Integer m=groupMemberCount; Boolean mu=muted; Long s=sendForbiddenUntil; Long av=announcementVersion; Boolean au=announcementUnread; Long j=joinedAt; Long u=updatedAt; return Objects.hash(conversationId,groupId,groupName,groupIcon,m,remark,displayName,role,mu,s,av,au,j,u);}
}

/*
 * Holds one viewer's snapshot of a single group: its description, membership, conversation
 * profile, a member preview, twelve permission flags and a send-forbidden deadline, all in final
 * fields. fromJson builds it from a server payload and rejects it on a wrong shape, an inactive
 * group, a group id mismatch, or a preview that is oversize, duplicated or inconsistent. Each
 * with* method returns either this unchanged or a new instance with some parts replaced, so
 * callers can detect change by reference. Permissions move as a positional boolean array, and the
 * constructor, parsePermissions and permissionsArray all share the same index order.
 */
package app.chat2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import app.compat.CompatHelper;
import org.json.JSONArray;
import org.json.JSONObject;

public final class GroupState {
    public final String viewerId;
    public final ConversationDescription group;
    public final GroupMembership membership;
    public final ConversationMembership profile;
    /**
     * Raw list of GroupMember rows. fromJson and withMemberChanges keep it at 15 or fewer.
     */
    public final List memberPreview;
    /**
     * True when the group has members beyond the preview. fromJson rejects true together with an
     * empty item list.
     */
    public final boolean hasMoreMembers;
    public final boolean canSendMessage;
    public final boolean canRenameGroup;
    public final boolean canEditAnnouncement;
    public final boolean canEditRemark;
    public final boolean canAddMember;
    public final boolean canRemoveMember;
    public final boolean canLeaveGroup;
    public final boolean canDissolveGroup;
    public final boolean canManageAdmins;
    public final boolean canManageMute;
    public final boolean canManageJoinApproval;
    public final boolean canShareGroup;
    /**
     * Read separately from the nested membership object. withGroup compares it with
     * System.currentTimeMillis, so it is treated as epoch milliseconds.
     */
    public final long sendForbiddenUntil;

    /**
     * permissions must have at least twelve entries in this order: send, rename, announcement,
     * remark, add, remove, leave, dissolve, admins, mute, join approval, share. A shorter array
     * throws ArrayIndexOutOfBoundsException.
     */
    public GroupState(String viewerId, ConversationDescription group, GroupMembership membership,
                      ConversationMembership profile, List memberPreview, boolean hasMoreMembers,
                      boolean[] permissions, long sendForbiddenUntil) {
        this.viewerId = viewerId;
        this.group = group;
        this.membership = membership;
        this.profile = profile;
        this.memberPreview = ListUtils.unmodifiableCopy(memberPreview);
        this.hasMoreMembers = hasMoreMembers;
        this.canSendMessage = permissions[0];
        this.canRenameGroup = permissions[1];
        this.canEditAnnouncement = permissions[2];
        this.canEditRemark = permissions[3];
        this.canAddMember = permissions[4];
        this.canRemoveMember = permissions[5];
        this.canLeaveGroup = permissions[6];
        this.canDissolveGroup = permissions[7];
        this.canManageAdmins = permissions[8];
        this.canManageMute = permissions[9];
        this.canManageJoinApproval = permissions[10];
        this.canShareGroup = permissions[11];
        this.sendForbiddenUntil = sendForbiddenUntil;
    }

    /**
     * The checks run in order: group shape, active flag and id first, then membership id, then the
     * preview rows. Every failure, including the checked ProtocolException from the helpers, is
     * rethrown unchanged through sneakyThrow, so callers get it without a throws clause.
     */
    public static GroupState fromJson(String groupId, String viewerId, Object data) {
        try {
            if (!(data instanceof JSONObject)) {
                throw CompatHelper.protocolError("Group profile data must be an object");
            }
            JSONObject _data = (JSONObject) data;
            ConversationDescription _group = ConversationDescription.fromJson(CompatHelper.readObject(_data, "group"));
            if (!_group.isActive()) {
                throw CompatHelper.protocolError("Group profile is not active");
            }
            // groupId is the receiver of equals, so it must be non-null.
            if (!groupId.equals(_group.groupId)) {
                throw CompatHelper.protocolError("Group profile identity changed");
            }

            GroupMembership _membership = GroupMembership.fromJson(_data);
            if (!groupId.equals(_membership.groupId)) {
                throw CompatHelper.protocolError("Group membership identity changed");
            }
            JSONObject _preview = CompatHelper.readObject(_data, "members_preview");
            JSONArray _items = CompatHelper.readArray(_preview, "items");
            // The cap is checked before any row is parsed. A 16-item array fails before any
            // GroupMember is built.
            if (_items.length() > 15) {
                throw CompatHelper.protocolError("Group member preview exceeds 15 items");
            }
            ArrayList _memberPreview = new ArrayList(_items.length());
            HashSet _memberIds = new HashSet();
            for (int i = 0; i < _items.length(); i++) {
                Object _item = _items.opt(i);
                if (!(_item instanceof JSONObject)) {
                    throw CompatHelper.protocolError("Group member preview rows must be objects");
                }
                GroupMember _member = GroupMember.fromJson((JSONObject) _item);
                // Duplicates are judged by user id alone, so two rows for the same userId fail
                // even when their other fields differ.
                if (!_memberIds.add(_member.user.userId)) {
                    throw CompatHelper.protocolError("Group member preview contains duplicates");
                }
                _memberPreview.add(_member);
            }
            boolean _hasMoreMembers = CompatHelper.readBoolean(_preview, "has_more");
            // Claiming more members while showing none is contradictory. A false has_more with an
            // empty list is accepted.
            if (_hasMoreMembers && _items.length() == 0) {
                throw CompatHelper.protocolError("Group member preview continuation is inconsistent");
            }
            return new GroupState(viewerId, _group, _membership, ConversationMembership.fromJson(_data),
                                  _memberPreview, _hasMoreMembers, parsePermissions(_data),
                                  CompatHelper.readNonNegativeLong(CompatHelper.readObject(_data, "membership"),
                                                                   "send_forbidden_until"));
        }
        catch (Throwable throwable) {
            // sneakyThrow never returns. The throw keyword here only satisfies the compiler's
            // return-path check.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * The array index order must match the constructor and permissionsArray, or flags land in the
     * wrong fields.
     */
    public static boolean[] parsePermissions(JSONObject json) throws ProtocolException {
        JSONObject _permissions = CompatHelper.readObject(json, "permissions");
        return new boolean[]{
            CompatHelper.readBoolean(_permissions, "send_message"),
            CompatHelper.readBoolean(_permissions, "rename_group"),
            CompatHelper.readBoolean(_permissions, "edit_announcement"),
            CompatHelper.readBoolean(_permissions, "edit_remark"),
            CompatHelper.readBoolean(_permissions, "add_member"),
            CompatHelper.readBoolean(_permissions, "remove_member"),
            CompatHelper.readBoolean(_permissions, "leave_group"),
            CompatHelper.readBoolean(_permissions, "dissolve_group"),
            CompatHelper.readBoolean(_permissions, "manage_admins"),
            CompatHelper.readBoolean(_permissions, "manage_mute"),
            CompatHelper.readBoolean(_permissions, "manage_join_approval"),
            CompatHelper.readBoolean(_permissions, "share_group")};
    }

    /**
     * A fresh array is built on each call, so withGroup can overwrite entries without touching
     * this instance.
     */
    public final boolean[] permissionsArray() {
        return new boolean[]{canSendMessage, canRenameGroup, canEditAnnouncement, canEditRemark, canAddMember,
                             canRemoveMember, canLeaveGroup, canDissolveGroup, canManageAdmins, canManageMute,
                             canManageJoinApproval, canShareGroup};
    }

    // 用会话快照刷新会话成员状态。
    public final GroupState withProfileUpdate(Conversation conversation) {
        // A snapshot for a different conversation is ignored and this is returned.
        if (!profile.conversationId.equals(conversation.conversationId)) return this;
        // The third argument is false only when lastMid equals the string "0". The second is
        // always true.
        ConversationMembership _profile = new ConversationMembership(
            conversation.conversationId, true, !"0".equals(conversation.lastMid), conversation.pinned,
            conversation.muted);
        GroupMembership _membership = membership;
        // 仅当公告版本一致时才采用会话中的公告未读状态。
        if (conversation.type == 2 && membership.conversationId.equals(conversation.conversationId) &&
            conversation.announcementUpdatedAt == membership.announcementVersion) {
            GroupMembership _quieted = new GroupMembership(membership.conversationId,
                                                          membership.groupId,
                                                          membership.groupName,
                                                          membership.groupIcon,
                                                          membership.groupMemberCount,
                                                          membership.remark,
                                                          membership.displayName,
                                                          membership.role,
                                                          membership.muted,
                                                          membership.sendForbiddenUntil,
                                                          membership.announcementVersion,
                                                          conversation.announcementUnread,
                                                          membership.joinedAt,
                                                          membership.updatedAt);
            // Keeping the old reference when nothing differs lets the check below return this.
            if (!membership.equals(_quieted)) {
                _membership = _quieted;
            }
        }
        // The reference test works because _membership is reassigned only when its content
        // changed. Permissions and sendForbiddenUntil carry over unchanged.
        if (_profile.equals(profile) && _membership == membership) return this;
        return new GroupState(viewerId, group, _membership, _profile, memberPreview, hasMoreMembers,
                              permissionsArray(), sendForbiddenUntil);
    }

    // 仅接受同一群且版本不低于当前的群资料，并据此重算发言与加人权限。
    public final GroupState withGroup(ConversationDescription update) {
        // An equal updatedAt is accepted, so a same-version update with different content still
        // applies. A different group id returns this.
        if (!membership.groupId.equals(update.groupId) || update.updatedAt < group.updatedAt) return this;
        GroupMembership _membership = membership.withGroup(update);
        // This returns this only when the description is equal and membership.withGroup handed
        // back the same reference.
        if (group.equals(update) && _membership == membership) return this;
        boolean[] _permissions = permissionsArray();
        boolean _isMember = _membership.role == MemberRole.MEMBER;
        // Only the send and add flags are recomputed; the others keep their prior values. Example:
        // with allMuted true and role MEMBER the result is false. With a non-MEMBER role and
        // sendForbiddenUntil 0, it is true because 0 <= now.
        _permissions[0] = (!update.allMuted || !_isMember) && sendForbiddenUntil <= System.currentTimeMillis();
        // Adding is allowed for any non-MEMBER role. For MEMBER it is allowed only when join
        // approval is off.
        _permissions[4] = !_isMember || !update.joinApprovalRequired;
        return new GroupState(viewerId, update, _membership, profile, memberPreview, hasMoreMembers,
                              _permissions, sendForbiddenUntil);
    }

    // 删除并合并成员预览，排序后保留前 15 个。
    public final GroupState withMemberChanges(ArrayList updates, ArrayList removedIds) {
        // When both lists are empty, this is returned without rebuilding anything.
        if (updates.isEmpty() && removedIds.isEmpty()) return this;
        // Keying by user id keeps the preview order, and a later update replaces the earlier row
        // for the same user.
        LinkedHashMap _byId = new LinkedHashMap();
        for (int i = 0; i < memberPreview.size(); i++) {
            GroupMember _member = (GroupMember) memberPreview.get(i);
            _byId.put(_member.user.userId, _member);
        }
        boolean _changed = false;
        for (int j = 0; j < removedIds.size(); j++) {
            // Removing an id that is not in the preview does not count as a change.
            if (_byId.remove((String) removedIds.get(j)) != null) _changed = true;
        }
        for (int k = 0; k < updates.size(); k++) {
            GroupMember _update = (GroupMember) updates.get(k);
            GroupMember _current = (GroupMember) _byId.get(_update.user.userId);
            // 跳过比当前记录更旧的成员更新。
            if (_current != null && _update.updatedAt < _current.updatedAt) continue;
            // For a user not yet in the map, _current is null, so the insert counts as a change.
            // An update with an equal timestamp replaces the row.
            if (!_update.equals(_current)) _changed = true;
            _byId.put(_update.user.userId, _update);
        }
        if (!_changed) return this;
        ArrayList _updated = new ArrayList(_byId.values());
        // Sorting happens before truncation, so the 15 kept rows are the first 15 in comparator
        // order, not in insertion order.
        Collections.sort(_updated, new ConversationComparator(0));
        List _preview = _updated.size() > 15 ? new ArrayList(_updated.subList(0, 15)) : _updated;
        ConversationDescription _group = group;
        // Example: memberCount 20 with 15 kept gives true. memberCount 10 with 12 kept gives
        // false.
        boolean _hasMore = _group.memberCount > _preview.size();
        return new GroupState(viewerId, _group, membership, profile, _preview, _hasMore,
                              permissionsArray(), sendForbiddenUntil);
    }

    /**
     * A mismatched group id in either the description or the membership throws ProtocolException.
     * Otherwise group, membership, profile, permissions and the send deadline are replaced, while
     * the preview and hasMoreMembers are kept.
     */
    public final GroupState withUpdate(JSONObject json) throws ProtocolException {
        ConversationDescription _group = ConversationDescription.fromJson(CompatHelper.readObject(json, "group"));
        GroupMembership _membership = GroupMembership.fromJson(json);
        if (!membership.groupId.equals(_group.groupId) || !membership.groupId.equals(_membership.groupId)) {
            throw CompatHelper.protocolError("Group membership identity changed");
        }
        // Staleness is judged only by the membership's updatedAt. An equal value still applies.
        if (_membership.updatedAt < membership.updatedAt) return this;
        long _sendForbiddenUntil = CompatHelper.readNonNegativeLong(CompatHelper.readObject(json, "membership"),
                                                                    "send_forbidden_until");
        return new GroupState(viewerId, _group, _membership, ConversationMembership.fromJson(json),
                              memberPreview, hasMoreMembers, parsePermissions(json), _sendForbiddenUntil);
    }

    /**
     * updatePresence is called on every preview row. Any result that is a different reference
     * counts as a change, even when it compares equal.
     */
    public final GroupState withMemberRefresh(CacheStore cache) throws ProtocolException {
        ArrayList _preview = new ArrayList(memberPreview);
        boolean _changed = false;
        for (int i = 0; i < _preview.size(); i++) {
            GroupMember _member = (GroupMember) _preview.get(i);
            GroupMember _updated = _member.updatePresence(cache);
            if (_updated != _member) {
                _changed = true;
                _preview.set(i, _updated);
            }
        }
        return _changed ? new GroupState(viewerId, group, membership, profile, _preview,
                                         hasMoreMembers, permissionsArray(), sendForbiddenUntil) : this;
    }

    /**
     * Each row gets a chance to absorb the user profile. A new state is built only if some row
     * returned a different reference.
     */
    public final GroupState withMemberMediaSource(UserProfile user) throws ProtocolException {
        ArrayList _preview = new ArrayList(memberPreview);
        boolean _changed = false;
        for (int i = 0; i < _preview.size(); i++) {
            GroupMember _member = (GroupMember) _preview.get(i);
            GroupMember _updated = _member.updateUser(user);
            if (_updated != _member) {
                _changed = true;
                _preview.set(i, _updated);
            }
        }
        return _changed ? new GroupState(viewerId, group, membership, profile, _preview,
                                         hasMoreMembers, permissionsArray(), sendForbiddenUntil) : this;
    }

    // 不声明受检异常地重新抛出原异常。
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because the type variable T is erased, the cast is unchecked and any Throwable, checked
        // or not, propagates unchanged.
        throw (T) thrown;
    }
}

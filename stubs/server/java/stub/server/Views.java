package stub.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.server.Store.Call;
import stub.server.Store.Conv;
import stub.server.Store.ConvState;
import stub.server.Store.Friendship;
import stub.server.Store.Group;
import stub.server.Store.GroupMember;
import stub.server.Store.Msg;
import stub.server.Store.Notice;
import stub.server.Store.User;

/**
 * Stand-in of the app's server for runs and tests: the reply objects, as one user sees them
 * (conversation ids, unread counts, deleted messages and call "self" differ per viewer). Shapes and
 * rules follow the client's parsers (UserProfile, Conversation, Message2, GroupState, SocialNotice,
 * ConversationProfile, DirectCall).
 */
public final class Views {
    private Views() {}

    /** "friend_" + unpadded base64url of the peer's user id: the viewer's id of a direct chat. */
    public static String directId(String peerUserId) {
        return "friend_" + Base64.getUrlEncoder().withoutPadding().encodeToString(peerUserId.getBytes(StandardCharsets.UTF_8));
    }

    /** The peer user id in a "friend_..." id, or null. */
    public static String peerOfDirectId(String conversationId) {
        if (conversationId == null || !conversationId.startsWith("friend_") || conversationId.length() == 7) return null;
        try {
            return new String(Base64.getUrlDecoder().decode(conversationId.substring(7)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String convId(Conv conv, String viewerId) {
        return conv.group != null ? conv.key : directId(conv.peerOf(viewerId));
    }

    /** The host API's user (HostApiClient.parseUser). */
    public static JSONObject hostUser(User u) {
        return J.o("user_id", u.userId, "username", u.username, "nickname", u.nickname, "avatar", u.avatar,
                "signature", u.signature);
    }

    /** UserProfile. */
    public static JSONObject profile(User u) {
        return J.o("id", String.valueOf(u.id), "user_id", u.userId, "username", u.username, "nickname", u.nickname,
                "avatar", u.avatar, "signature", u.signature, "profile_updated_at", u.profileUpdatedAt);
    }

    public static JSONObject presence(User u) {
        return J.o("online", u.online, "online_updated_at", u.onlineUpdatedAt);
    }

    /** A's remark for B ("" when none or not friends). */
    public static String remark(Store s, String a, String b) {
        Friendship f = s.friendship(a, b);
        String remark = f == null ? null : f.remarks.get(a);
        return remark == null ? "" : remark;
    }

    /** What the viewer calls a user: the remark, else the nickname. */
    public static String displayName(Store s, String viewerId, User u) {
        String remark = remark(s, viewerId, u.userId);
        return remark.isEmpty() ? u.nickname : remark;
    }

    /** A-Z of the first letter, else "#". */
    public static String initial(String name) {
        char c = name.isEmpty() ? '#' : Character.toUpperCase(name.charAt(0));
        return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
    }

    /** The name shown for a group member: the group nickname, else the nickname. */
    public static String memberName(Store s, GroupMember m) {
        return m.displayName.isEmpty() ? s.user(m.userId).nickname : m.displayName;
    }

    // ---- messages ----------------------------------------------------------------------------

    /** The viewer's status of a message: deleted (by the viewer), recalled or normal. */
    public static String status(Msg m, String viewerId) {
        if (m.conv.state(viewerId).deleted.containsKey(m.mid)) return "deleted";
        return m.status;
    }

    /** Message2. */
    public static JSONObject message(Store s, Msg m, String viewerId) {
        String status = status(m, viewerId);
        boolean normal = "normal".equals(status);
        User sender = s.user(m.senderId);
        return J.o("mid", String.valueOf(m.mid),
                "client_message_id", viewerId.equals(m.senderId) ? m.clientMessageId : null,
                "conversation_id", convId(m.conv, viewerId),
                "conversation_seq", String.valueOf(m.seq),
                "sender_id", m.senderId,
                "sender", sender == null ? null : profile(sender),
                "type", m.type,
                "status", status,
                "text", normal ? m.text : null,
                "mentions", normal ? m.mentions : null,
                "media", normal ? m.media : null,
                "contact", normal ? m.contact : null,
                "system", null,
                "quote", normal && m.quoteMid != null ? quote(s, s.messages.get(m.quoteMid), viewerId) : null,
                "recalled_by", "recalled".equals(status) ? m.recalledBy : null,
                "recalled_at", "recalled".equals(status) ? m.recalledAt : null,
                "deleted_at", "deleted".equals(status) ? m.conv.state(viewerId).deleted.get(m.mid) : null,
                "created_at", m.createdAt,
                "updated_at", m.updatedAt);
    }

    /** The quoted message as it is now: its text only while it is a normal text message. */
    public static JSONObject quote(Store s, Msg q, String viewerId) {
        String status = status(q, viewerId);
        return J.o("mid", String.valueOf(q.mid), "sender_id", q.senderId, "sender_name", senderName(s, q),
                "type", q.type, "status", status, "text", "normal".equals(status) ? q.text : null);
    }

    static String senderName(Store s, Msg m) {
        User sender = s.user(m.senderId);
        if (sender == null) return null;
        GroupMember member = m.conv.group == null ? null : m.conv.group.members.get(m.senderId);
        String name = member == null ? sender.nickname : memberName(s, member);
        return name.length() > 80 ? name.substring(0, 80) : name;
    }

    /** Conversation.last_message: the same fields as the message, content only while normal. */
    public static JSONObject summary(Store s, Msg m, String viewerId) {
        String status = status(m, viewerId);
        boolean normal = "normal".equals(status);
        return J.o("mid", String.valueOf(m.mid), "conversation_seq", String.valueOf(m.seq), "sender_id", m.senderId,
                "sender_name", senderName(s, m), "type", m.type, "status", status,
                "text", normal ? m.text : null,
                "file_name", normal && m.media != null && !m.media.isNull("file_name") ? m.media.optString("file_name") : null,
                "created_at", m.createdAt, "updated_at", m.updatedAt);
    }

    // ---- conversations -----------------------------------------------------------------------

    /** Conversation as the viewer sees it. */
    public static JSONObject conversation(Store s, Conv c, String viewerId) {
        ConvState st = c.state(viewerId);
        Msg last = c.last();
        String lastSeq = String.valueOf(c.lastSeq());
        boolean hidden = st.hidden || last == null;
        long updatedAt = s.viewUpdatedAt(c, viewerId);
        JSONObject o = J.o("conversation_id", convId(c, viewerId), "type", c.group == null ? "friend" : "group");
        if (c.group == null) {
            User peer = s.user(c.peerOf(viewerId));
            ConvState peerState = c.state(peer.userId);
            J.merge(o, J.o("target_id", peer.userId, "name", displayName(s, viewerId, peer), "avatar", peer.avatar,
                    "member_count", null, "all_muted", false, "send_forbidden_until", 0, "group_role", null,
                    "peer", profile(peer), "peer_presence", presence(peer), "group", null,
                    "last_mid", last == null ? "0" : String.valueOf(last.mid), "last_seq", lastSeq,
                    "read_seq", String.valueOf(Math.min(st.readSeq, c.lastSeq())),
                    "peer_read_seq", String.valueOf(Math.min(peerState.readSeq, c.lastSeq())),
                    "announcement_updated_at", 0, "announcement_unread", false, "mention_unread", false));
        } else {
            Group g = c.group;
            GroupMember m = g.members.get(viewerId);
            String remark = m == null ? "" : m.remark;
            J.merge(o, J.o("target_id", g.id, "name", remark.isEmpty() ? g.name : remark, "avatar", g.avatar,
                    "member_count", g.members.size(), "all_muted", g.allMuted,
                    "send_forbidden_until", m == null || m.sendForbiddenUntil < s.time() ? 0 : m.sendForbiddenUntil,
                    "group_role", m == null ? "member" : m.role,
                    "group", groupDesc(s, g, viewerId),
                    "last_mid", last == null ? "0" : String.valueOf(last.mid), "last_seq", lastSeq,
                    "read_seq", String.valueOf(Math.min(st.readSeq, c.lastSeq())), "peer_read_seq", null,
                    "announcement_updated_at", g.announcementUpdatedAt,
                    "announcement_unread", announcementUnread(g, st),
                    "mention_unread", !hidden && s.mentionUnread(c, viewerId)));
        }
        return J.merge(o, J.o("updated_at", updatedAt, "last_message_time", c.lastMessageAt,
                "last_message", last == null ? null : summary(s, last, viewerId),
                "unread_count", hidden ? 0 : s.unread(c, viewerId), "pinned", !hidden && st.pinned, "muted", st.muted,
                "state", hidden ? "hidden" : "chatting"));
    }

    static boolean announcementUnread(Group g, ConvState st) {
        return g.announcement != null && g.announcementUpdatedAt > st.announcementReadAt;
    }

    // ---- groups ------------------------------------------------------------------------------

    /** The group description (ConversationDescription); conversation fields are the viewer's. */
    public static JSONObject groupDesc(Store s, Group g, String viewerId) {
        Conv c = s.groupConv(g);
        Msg last = c.last();
        User author = s.user(g.announcementAuthorId);
        return J.o("group_id", g.id, "owner_id", g.ownerId, "name", g.name, "avatar", g.avatar,
                "avatar_custom", g.avatarCustom, "announcement", g.announcement,
                "announcement_author_id", g.announcement == null ? null : g.announcementAuthorId,
                "announcement_author_name", g.announcement == null || author == null ? null : author.nickname,
                "announcement_updated_at", g.announcementUpdatedAt, "all_muted", g.allMuted,
                "join_approval_required", g.joinApprovalRequired, "member_count", g.members.size(),
                "unread_mode", "sequence", "last_mid", last == null ? "0" : String.valueOf(last.mid),
                "last_seq", String.valueOf(c.lastSeq()), "last_message_at", c.lastMessageAt,
                "conversation_updated_at", viewerId == null ? c.updatedAt : s.viewUpdatedAt(c, viewerId),
                "created_at", g.createdAt, "updated_at", g.updatedAt, "status", g.status);
    }

    /** GroupMember. */
    public static JSONObject member(Store s, GroupMember m) {
        User u = s.user(m.userId);
        return J.o("role", m.role, "user", profile(u), "display_name", memberName(s, m), "presence", presence(u),
                "send_forbidden_until", m.sendForbiddenUntil, "joined_at", m.joinedAt, "updated_at", m.updatedAt);
    }

    /** Members ordered owner, admins, members, then by join time. */
    public static List<GroupMember> orderedMembers(Group g) {
        List<GroupMember> list = new ArrayList<>(g.members.values());
        list.sort((a, b) -> {
            int ra = "owner".equals(a.role) ? 0 : "admin".equals(a.role) ? 1 : 2;
            int rb = "owner".equals(b.role) ? 0 : "admin".equals(b.role) ? 1 : 2;
            return ra != rb ? Integer.compare(ra, rb) : Long.compare(a.joinedAt, b.joinedAt);
        });
        return list;
    }

    /** The viewer's membership object (GroupMembership + ConversationMembership). */
    public static JSONObject membership(Store s, Group g, GroupMember m) {
        Conv c = s.groupConv(g);
        ConvState st = c.state(m.userId);
        boolean pinnable = !c.msgs.isEmpty();
        return J.o("status", "active", "role", m.role, "remark", m.remark,
                "announcement_unread", announcementUnread(g, st), "conversation_id", c.key,
                "joined_at", m.joinedAt, "updated_at", Math.max(m.updatedAt, Math.max(g.updatedAt, st.updatedAt)),
                "send_forbidden_until", m.sendForbiddenUntil, "pinnable", pinnable,
                "pinned", pinnable && !st.hidden && st.pinned, "muted", st.muted);
    }

    /** What a member may do in the group. */
    public static JSONObject permissions(Store s, Group g, GroupMember m) {
        boolean manager = m.manager();
        boolean owner = "owner".equals(m.role);
        boolean speaking = m.sendForbiddenUntil < s.time() && (!g.allMuted || manager);
        return J.o("send_message", speaking, "rename_group", manager, "edit_announcement", manager,
                "edit_remark", true, "add_member", manager || !g.joinApprovalRequired, "remove_member", manager,
                "leave_group", !owner, "dissolve_group", owner, "manage_admins", owner, "manage_mute", manager,
                "manage_join_approval", manager, "share_group", Boolean.TRUE.equals(s.capabilities.get("group_qrcode")));
    }

    /** Every permission false (after leaving or dissolving). */
    public static JSONObject noPermissions() {
        JSONObject o = new JSONObject();
        for (String key : new String[] {"send_message", "rename_group", "edit_announcement", "edit_remark", "add_member",
                "remove_member", "leave_group", "dissolve_group", "manage_admins", "manage_mute",
                "manage_join_approval", "share_group"}) {
            J.put(o, key, false);
        }
        return o;
    }

    /** GroupState: group, membership, members_preview (≤15) and permissions of an active member. */
    public static JSONObject groupState(Store s, Group g, String viewerId) {
        GroupMember m = g.members.get(viewerId);
        JSONArray preview = new JSONArray();
        for (GroupMember member : orderedMembers(g)) {
            if (preview.length() == 15) break;
            preview.put(member(s, member));
        }
        return J.o("group", groupDesc(s, g, viewerId), "membership", membership(s, g, m),
                "members_preview", J.o("items", preview, "has_more", g.members.size() > 15),
                "permissions", permissions(s, g, m));
    }

    // ---- relations and notices ---------------------------------------------------------------

    /** SocialNotice as the viewer (actor or recipient) sees it. */
    public static JSONObject notice(Store s, Notice n, String viewerId) {
        boolean received = viewerId.equals(n.recipientId);
        boolean actionable = received && "pending".equals(n.status);
        Group g = n.groupId == null ? null : s.groups.get(n.groupId);
        return J.o("notice_id", String.valueOf(n.id), "type", n.type,
                "group", g == null ? null : groupDesc(s, g, g.members.containsKey(viewerId) ? viewerId : null),
                "direction", received ? "received" : "sent", "status", n.status,
                "message", n.message == null ? "" : n.message, "source", n.source,
                "created_at", n.createdAt, "updated_at", n.updatedAt, "handled_at", n.handledAt,
                "actor", profile(s.user(n.actorId)), "recipient", profile(s.user(n.recipientId)),
                "subject", n.subjectId == null ? null : profile(s.user(n.subjectId)),
                "permissions", J.o("accept", actionable, "reject", actionable));
    }

    /** ConversationProfile of target as the viewer sees it. */
    public static JSONObject userProfile(Store s, String viewerId, User target) {
        boolean self = viewerId.equals(target.userId);
        Friendship f = s.friendship(viewerId, target.userId);
        boolean friend = f != null && !self;
        boolean blocked = s.blocked(viewerId, target.userId);
        boolean blockedBy = s.blocked(target.userId, viewerId);
        Conv c = self ? null : s.convs.get("d:" + Store.pair(viewerId, target.userId));
        boolean hasMessages = c != null && !c.msgs.isEmpty();
        boolean available = !self && (friend || hasMessages);
        ConvState st = c == null ? null : c.state(viewerId);
        boolean pinnable = available && hasMessages;
        String name = displayName(s, viewerId, target);
        boolean strangerChat = Boolean.TRUE.equals(s.capabilities.get("stranger_chat"));
        return J.o("conversation_id", directId(target.userId),
                "conversation_settings", J.o("available", available, "pinnable", pinnable,
                        "pinned", pinnable && !st.hidden && st.pinned, "muted", available && st != null && st.muted),
                "user", profile(target),
                "relation", J.o("status", friend ? "friend" : "stranger", "remark", friend ? remark(s, viewerId, target.userId) : "",
                        "display_name", name.length() > 80 ? name.substring(0, 80) : name, "initial", initial(name),
                        "updated_at", f == null ? s.friendshipsEnded.getOrDefault(Store.pair(viewerId, target.userId), 0L) : f.updatedAt,
                        "blocked", blocked),
                "permissions", J.o("message", !self && !blocked && !blockedBy && (friend || strangerChat),
                        "set_remark", friend, "add_friend", !self && !friend && !blocked && !blockedBy,
                        "block_user", !self, "report_user", !self),
                "presence", presence(target));
    }

    // ---- calls -------------------------------------------------------------------------------

    /** DirectCall with "self" for the viewer. */
    public static JSONObject call(Store s, Call c, String viewerId) {
        JSONArray participants = new JSONArray();
        for (String id : new String[] {c.callerId, c.calleeId}) {
            User u = s.user(id);
            participants.put(J.o("user", J.o("user_id", u.userId, "nickname", u.nickname, "avatar", u.avatar),
                    "role", id.equals(c.callerId) ? "caller" : "callee", "status", c.participantStatus.get(id)));
        }
        Long lease = null;
        for (Long value : c.lease.values()) lease = lease == null ? value : Math.min(lease, value);
        return J.o("call_id", c.id, "kind", "direct", "media", c.media, "status", c.status, "version", c.version,
                "creator_id", c.callerId, "participants", participants,
                "self", J.o("role", viewerId.equals(c.callerId) ? "caller" : "callee",
                        "status", c.participantStatus.get(viewerId), "selected_device_id", c.device.get(viewerId),
                        "lease_expires_at", c.live() ? c.lease.get(viewerId) : null),
                "ring_deadline_at", "ringing".equals(c.status) ? c.ringDeadlineAt : null,
                "lease_expires_at", c.live() ? lease : null, "answer_expires_at", null,
                "connect_expires_at", "connecting".equals(c.status) ? c.connectExpiresAt : null,
                "started_at", c.startedAt, "ended_at", c.endedAt, "end_reason", c.endReason);
    }

    /** Lower-case form used in comparisons of names and queries. */
    static String fold(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}

/*
 * Most edits check the caller's role with require, change the Group and GroupMember records held
 * in the shared Store in place, and send events through an Outbox whose eventId is returned in the
 * reply; reads, previews and joins that change nothing return the same state shapes.
 */
package stub.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.server.Http.Req;
import stub.server.Http.Res;
import stub.server.Realtime.Outbox;
import stub.server.Store.Conv;
import stub.server.Store.Group;
import stub.server.Store.GroupMember;
import stub.server.Store.Notice;
import stub.server.Store.User;

/**
 * Stand-in of the app's server for runs and tests: groups under /app/sdk/groups — list, detail,
 * members, create, name, remark, announcement, avatar, admins, mutes, join approval, add and remove
 * members, invitations, invite QR (issue, preview, join), leave and dissolve. Every change sends
 * group.updated (the group state as each member sees it) and conversation.updated to the members,
 * and group.membership.updated to users who joined or left.
 */
public final class GroupHandler extends Area {
    public static final int MAX_MEMBERS = 500;

    public GroupHandler(Store store, Realtime realtime) {
        super(store, realtime);
    }

    @Override
    public void register(Http.Router r) {
        r.add("GET", "/app/sdk/groups", this::list);
        r.add("GET", "/app/sdk/groups/detail", req -> {
            User me = me(req);
            return ok(Views.groupState(s, group(req.q("group_id"), me.userId), me.userId));
        });
        r.add("GET", "/app/sdk/groups/members", this::members);
        r.add("POST", "/app/sdk/groups/create", this::create);
        r.add("POST", "/app/sdk/groups/name", req -> updateField(req, "name"));
        r.add("POST", "/app/sdk/groups/remark", req -> updateField(req, "remark"));
        r.add("POST", "/app/sdk/groups/announcement", req -> updateField(req, "announcement"));
        r.add("POST", "/app/sdk/groups/all-muted", req -> updateField(req, "all_muted"));
        r.add("POST", "/app/sdk/groups/join-approval", req -> updateField(req, "required"));
        r.add("POST", "/app/sdk/groups/avatar", this::avatar);
        r.add("POST", "/app/sdk/groups/admins", this::admins);
        r.add("POST", "/app/sdk/groups/member-mute", this::mute);
        r.add("POST", "/app/sdk/groups/members/add", req -> changeMembers(req, true));
        r.add("POST", "/app/sdk/groups/members/remove", req -> changeMembers(req, false));
        r.add("POST", "/app/sdk/groups/invitations", this::invitations);
        r.add("POST", "/app/sdk/groups/leave", req -> leaveOrDissolve(req, false));
        r.add("POST", "/app/sdk/groups/dissolve", req -> leaveOrDissolve(req, true));
        r.add("POST", "/app/sdk/groups/invite", this::issueInvite);
        r.add("POST", "/app/sdk/groups/invite-preview", this::previewInvite);
        r.add("POST", "/app/sdk/groups/invite-join", this::joinByInvite);
    }

    // ---- events ------------------------------------------------------------------------------

    /** group.updated and conversation.updated to every member after a change of the group. */
    static void groupChanged(Store s, Outbox box, Group g) {
        g.updatedAt = s.now();
        Conv conv = s.groupConv(g);
        for (String id : g.members.keySet()) {
            box.send(id, "group.updated", Views.groupState(s, g, id));
            ChatHandler.conversationUpdated(s, box, conv, id, 0);
        }
    }

    /** Joined users get an active membership event, removed ones theirs, then everyone the new state. */
    static void membersChanged(Store s, Outbox box, Group g, List<String> joined, List<String> gone) {
        g.updatedAt = s.now();
        for (String id : joined) {
            box.send(id, "group.membership.updated", J.merge(J.o("group_id", g.id, "conversation_id", "group_" + g.id,
                    "status", "active"), Views.groupState(s, g, id)));
        }
        groupChanged(s, box, g);
    }

    /** The removed user's membership event (status left / removed / dissolved). */
    static void membershipEnded(Store s, Outbox box, Group g, String userId, String status) {
        box.send(userId, "group.membership.updated", J.o("group_id", g.id, "conversation_id", "group_" + g.id,
                "status", status, "group", Views.groupDesc(s, g, null)));
    }

    private GroupMember member(Group g, String userId) {
        return g.members.get(userId);
    }

    private static void require(boolean allowed) {
        if (!allowed) throw ApiError.forbidden(1209, "没有权限");
    }

    // ---- reads -------------------------------------------------------------------------------

    private Res list(Req req) {
        User me = me(req);
        List<JSONObject> rows = new ArrayList<>();
        for (Group g : s.groups.values()) {
            GroupMember m = g.members.get(me.userId);
            if (!g.active() || m == null) continue;
            rows.add(J.o("role", m.role, "conversation_id", "group_" + g.id, "group_id", g.id, "name", g.name,
                    "avatar", g.avatar, "member_count", g.members.size(), "remark", m.remark,
                    "display_name", m.remark.isEmpty() ? g.name : m.remark, "all_muted", g.allMuted,
                    "send_forbidden_until", m.sendForbiddenUntil, "joined_at", m.joinedAt,
                    "updated_at", Math.max(m.updatedAt, g.updatedAt)));
        }
        return ok(page(rows, offset(req.q("cursor")), 50));
    }

    private Res members(Req req) {
        User me = me(req);
        Group g = group(req.q("group_id"), me.userId);
        String query = req.q("cursor") == null ? req.q("query") : null;
        List<JSONObject> rows = new ArrayList<>();
        for (GroupMember m : Views.orderedMembers(g)) {
            User u = s.user(m.userId);
            if (query != null && !Views.fold(Views.memberName(s, m)).contains(Views.fold(query))
                    && !Views.fold(u.nickname).contains(Views.fold(query)) && !Views.fold(u.username).contains(Views.fold(query))) {
                continue;
            }
            rows.add(Views.member(s, m));
        }
        JSONObject page = page(rows, query != null ? 0 : offset(req.q("cursor")), 50);
        if (query != null) {
            J.put(page, "has_more", false);
            J.put(page, "next_cursor", null);
        }
        return ok(J.merge(J.o("group_id", g.id), page));
    }

    // ---- create and edit ---------------------------------------------------------------------

    private Res create(Req req) {
        User me = me(req);
        JSONObject body = req.json();
        String requestId = J.req(body, "request_id");
        if (!requestId.matches("[A-Za-z0-9._:-]{1,64}")) throw ApiError.bad("request_id 无效");
        String existing = s.groupCreates.get(me.userId + "|" + requestId);
        if (existing != null) return ok(createReply(s.groups.get(existing), me.userId, requestId, false, null));
        if (!Boolean.TRUE.equals(s.capabilities.get("create_group"))) throw ApiError.forbidden(1202, "暂不支持建群");
        LinkedHashSet<String> ids = new LinkedHashSet<>(J.strings(body, "member_ids"));
        ids.remove(me.userId);
        if (ids.size() > 499) throw ApiError.bad("成员过多");
        StringBuilder name = new StringBuilder(me.nickname);
        for (String id : ids) {
            User u = s.user(id);
            if (u == null || u.deactivated) throw ApiError.notFound(1204, "用户不存在");
            if (!s.friends(me.userId, id) || s.restricted(me.userId, id)) throw ApiError.forbidden(1211, "只能拉好友进群");
            if (name.length() < 100) name.append("、").append(u.nickname);
        }
        Group g = s.createGroup(me.userId, name.length() > 100 ? name.substring(0, 100) : name.toString());
        for (String id : ids) s.addMember(g, id, "member");
        s.groupCreates.put(me.userId + "|" + requestId, g.id);
        Outbox box = box();
        membersChanged(s, box, g, new ArrayList<>(g.members.keySet()), List.of());
        return ok(createReply(g, me.userId, requestId, true, box.eventId));
    }

    private JSONObject createReply(Group g, String userId, String requestId, boolean created, String eventId) {
        JSONObject state = g.active() && g.members.containsKey(userId) ? Views.groupState(s, g, userId)
                : J.o("group", Views.groupDesc(s, g, userId));
        return J.merge(J.o("request_id", requestId, "created", created, "event_id", eventId,
                "conversation", Views.conversation(s, s.groupConv(g), userId)), state);
    }

    private Res updateField(Req req, String field) {
        User me = me(req);
        JSONObject body = req.json();
        Group g = group(J.str(body, "group_id"), me.userId);
        GroupMember m = member(g, me.userId);
        Outbox box = box();
        switch (field) {
            case "name": {
                require(m.manager());
                String name = J.req(body, "name").trim();
                if (name.isEmpty() || length(name) > 100 || !plain(name) || name.contains("\n")) throw ApiError.bad("群名称无效");
                g.name = name;
                groupChanged(s, box, g);
                break;
            }
            case "remark": {
                String remark = J.str(body, "remark");
                remark = remark == null ? "" : remark.trim();
                if (length(remark) > 80 || !plain(remark) || remark.contains("\n")) throw ApiError.bad("备注无效");
                m.remark = remark;
                m.updatedAt = s.now();
                box.send(me.userId, "group.updated", Views.groupState(s, g, me.userId));
                ChatHandler.conversationUpdated(s, box, s.groupConv(g), me.userId, 0);
                break;
            }
            case "announcement": {
                require(m.manager());
                String text = J.str(body, "announcement");
                text = text == null ? "" : text.replace("\r\n", "\n").trim();
                if (length(text) > 4000 || !plain(text)) throw ApiError.bad("公告无效");
                long now = s.now();
                g.announcement = text.isEmpty() ? null : text;
                g.announcementAuthorId = text.isEmpty() ? null : me.userId;
                g.announcementUpdatedAt = now;
                // the author has read what they wrote
                s.groupConv(g).state(me.userId).announcementReadAt = now;
                groupChanged(s, box, g);
                break;
            }
            case "all_muted":
                require(m.manager());
                g.allMuted = J.bool(body, "all_muted");
                groupChanged(s, box, g);
                break;
            default:
                require(m.manager());
                g.joinApprovalRequired = J.bool(body, "required");
                groupChanged(s, box, g);
                break;
        }
        return ok(J.merge(Views.groupState(s, g, me.userId), J.o("event_id", box.eventId)));
    }

    private Res avatar(Req req) throws IOException {
        User me = me(req);
        Map<String, Http.Part> parts = req.multipart();
        Http.Part id = parts.get("group_id");
        Http.Part file = parts.get("file");
        Group g = group(id == null ? null : id.text(), me.userId);
        require(member(g, me.userId).manager());
        if (file == null || file.data.length < 1 || file.data.length > 8 * 1024 * 1024
                || ImageIO.read(new ByteArrayInputStream(file.data)) == null) {
            throw ApiError.bad("群头像无效");
        }
        Store.Media media = s.storeMedia(me.userId, "image/jpeg", "avatar.jpg", file.data);
        media.kind = "avatar";
        g.avatar = s.mediaUrl(media);
        g.avatarCustom = true;
        Outbox box = box();
        groupChanged(s, box, g);
        return ok(J.merge(Views.groupState(s, g, me.userId), J.o("event_id", box.eventId)));
    }

    private Res admins(Req req) {
        User me = me(req);
        JSONObject body = req.json();
        Group g = group(J.str(body, "group_id"), me.userId);
        require("owner".equals(member(g, me.userId).role));
        List<String> promote = J.strings(body, "promote_ids");
        List<String> demote = J.strings(body, "demote_ids");
        LinkedHashSet<String> all = new LinkedHashSet<>(promote);
        all.addAll(demote);
        if (all.isEmpty() || all.size() > 499 || all.size() != promote.size() + demote.size()) throw ApiError.bad("成员列表无效");
        JSONArray promoted = new JSONArray(), demoted = new JSONArray(), skipped = new JSONArray();
        for (String id : all) {
            boolean up = promote.contains(id);
            GroupMember m = g.members.get(id);
            String reason = null;
            if (s.user(id) == null) reason = "unavailable";
            else if (m == null) reason = "not_member";
            else if ("owner".equals(m.role)) reason = "not_allowed";
            else if (up && "admin".equals(m.role)) reason = "already_admin";
            else if (!up && "member".equals(m.role)) reason = "already_member";
            if (reason != null) {
                skipped.put(J.o("user_id", id, "reason", reason));
                continue;
            }
            m.role = up ? "admin" : "member";
            m.updatedAt = s.now();
            (up ? promoted : demoted).put(Views.member(s, m));
        }
        boolean changed = promoted.length() + demoted.length() > 0;
        String eventId = null;
        if (changed) {
            Outbox box = box();
            groupChanged(s, box, g);
            eventId = box.eventId;
        }
        return ok(J.merge(J.o("changed", changed, "event_id", eventId, "promoted", promoted, "demoted", demoted,
                "skipped", skipped), Views.groupState(s, g, me.userId)));
    }

    private Res mute(Req req) {
        User me = me(req);
        JSONObject body = req.json();
        Group g = group(J.str(body, "group_id"), me.userId);
        GroupMember actor = member(g, me.userId);
        GroupMember target = g.members.get(J.req(body, "member_id"));
        if (target == null) throw ApiError.notFound(1204, "成员不存在");
        long seconds = J.num(body, "duration_seconds");
        if (seconds != 0 && (seconds < 60 || seconds > 2592000)) throw ApiError.bad("禁言时长无效");
        require(actor.manager() && !"owner".equals(target.role) && target != actor
                && ("owner".equals(actor.role) || "member".equals(target.role)));
        long now = s.now();
        long until = seconds == 0 ? 0 : now + seconds * 1000;
        boolean changed = seconds != 0 || target.sendForbiddenUntil > now;
        String eventId = null;
        if (changed) {
            target.sendForbiddenUntil = until;
            target.updatedAt = now;
            Outbox box = box();
            groupChanged(s, box, g);
            eventId = box.eventId;
        }
        return ok(J.merge(J.o("changed", changed, "event_id", eventId, "member", changed ? Views.member(s, target) : null),
                Views.groupState(s, g, me.userId)));
    }

    private Res changeMembers(Req req, boolean add) {
        User me = me(req);
        JSONObject body = req.json();
        Group g = group(J.str(body, "group_id"), me.userId);
        GroupMember actor = member(g, me.userId);
        JSONObject permissions = Views.permissions(s, g, actor);
        require(permissions.optBoolean(add ? "add_member" : "remove_member"));
        LinkedHashSet<String> ids = new LinkedHashSet<>(J.strings(body, "member_ids"));
        if (ids.isEmpty() || ids.size() > 499) throw ApiError.bad("成员列表无效");
        JSONArray added = new JSONArray(), removed = new JSONArray(), skipped = new JSONArray();
        List<String> joined = new ArrayList<>(), gone = new ArrayList<>();
        for (String id : ids) {
            User u = s.user(id);
            GroupMember m = g.members.get(id);
            String reason = null;
            if (u == null || u.deactivated) reason = "unavailable";
            else if (add && m != null) reason = "already_member";
            else if (!add && m == null) reason = "not_member";
            else if (add && (!s.friends(me.userId, id) || s.restricted(me.userId, id))) reason = "not_allowed";
            else if (add && g.members.size() >= MAX_MEMBERS) reason = "not_allowed";
            else if (!add && (m == actor || "owner".equals(m.role) || "admin".equals(m.role) && !"owner".equals(actor.role))) {
                reason = "not_allowed";
            }
            if (reason != null) {
                skipped.put(J.o("user_id", id, "reason", reason));
            } else if (add) {
                added.put(Views.member(s, s.addMember(g, id, "member")));
                joined.add(id);
            } else {
                g.members.remove(id);
                removed.put(id);
                gone.add(id);
            }
        }
        boolean changed = !joined.isEmpty() || !gone.isEmpty();
        String eventId = null;
        if (changed) {
            Outbox box = box();
            for (String id : gone) membershipEnded(s, box, g, id, "removed");
            membersChanged(s, box, g, joined, gone);
            eventId = box.eventId;
        }
        return ok(J.merge(J.o("operation", add ? "add" : "remove", "changed", changed, "event_id", eventId,
                "added", added, "removed", removed, "skipped", skipped), Views.groupState(s, g, me.userId)));
    }

    private Res invitations(Req req) {
        User me = me(req);
        JSONObject body = req.json();
        Group g = group(J.str(body, "group_id"), me.userId);
        JSONArray list = body.optJSONArray("invitations");
        if (list == null || list.length() == 0 || list.length() > 499) throw ApiError.bad("邀请列表无效");
        JSONArray rows = new JSONArray(), skipped = new JSONArray();
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        Outbox box = box();
        int created = 0;
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) throw ApiError.bad("邀请无效");
            String userId = J.req(item, "user_id");
            String requestId = J.req(item, "request_id");
            if (!requestId.matches("[A-Za-z0-9._:-]{1,64}") || !seen.add(userId)) throw ApiError.bad("邀请无效");
            Notice existing = null;
            for (Notice n : s.notices.values()) {
                if (me.userId.equals(n.actorId) && requestId.equals(n.requestId)) existing = n;
            }
            if (existing != null) {
                rows.put(J.o("created", false, "item", Views.notice(s, existing, me.userId)));
                continue;
            }
            User u = s.user(userId);
            String reason = null;
            if (u == null || u.deactivated || u == me || s.restricted(me.userId, userId)) reason = "unavailable";
            else if (g.members.containsKey(userId)) reason = "already_member";
            else {
                for (Notice n : s.notices.values()) {
                    if ("group_invitation".equals(n.type) && "pending".equals(n.status) && g.id.equals(n.groupId)
                            && userId.equals(n.subjectId)) {
                        reason = "already_pending";
                    }
                }
            }
            if (reason != null) {
                skipped.put(J.o("user_id", userId, "reason", reason));
                continue;
            }
            Notice notice = new Notice(s.nextNoticeId(), "group_invitation", me.userId, userId, userId, g.id, "",
                    "invite", requestId, s.now());
            s.notices.put(notice.id, notice);
            ContactHandler.noticeChanged(s, box, notice);
            rows.put(J.o("created", true, "item", Views.notice(s, notice, me.userId)));
            created++;
        }
        return ok(J.o("event_id", created > 0 ? box.eventId : null, "created_count", created, "invitations", rows,
                "skipped", skipped));
    }

    private Res leaveOrDissolve(Req req, boolean dissolve) {
        User me = me(req);
        Group g = group(J.str(req.json(), "group_id"), me.userId);
        GroupMember m = member(g, me.userId);
        require(dissolve ? "owner".equals(m.role) : !"owner".equals(m.role));
        Outbox box = box();
        long now = s.now();
        if (dissolve) {
            g.status = "dissolved";
            g.updatedAt = now;
            for (String id : g.members.keySet()) membershipEnded(s, box, g, id, "dissolved");
        } else {
            g.members.remove(me.userId);
            membershipEnded(s, box, g, me.userId, "left");
            membersChanged(s, box, g, List.of(), List.of(me.userId));
        }
        return ok(J.o("operation", dissolve ? "dissolve" : "leave", "group", Views.groupDesc(s, g, null),
                "membership", J.o("status", dissolve ? "dissolved" : "left", "conversation_id", "group_" + g.id,
                        "updated_at", now),
                "permissions", Views.noPermissions(), "event_id", box.eventId, "group_event_id", box.eventId));
    }

    // ---- invite QR ---------------------------------------------------------------------------

    private static final String INVITE_PREFIX = "demochat://group-invite?token=";

    private Res issueInvite(Req req) {
        User me = me(req);
        Group g = group(J.str(req.json(), "group_id"), me.userId);
        require(Views.permissions(s, g, member(g, me.userId)).optBoolean("share_group"));
        boolean changed = g.inviteToken == null || g.inviteExpiresAt <= s.time();
        if (changed) {
            byte[] bytes = new byte[18];
            s.random.nextBytes(bytes);
            g.inviteToken = g.id + "." + java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            g.inviteExpiresAt = s.now() + 7L * 24 * 3600 * 1000;
        }
        return ok(J.put(invite(g, me.userId), "changed", changed));
    }

    /** The group of a valid, unexpired invite token (from "token" or the QR "payload"); 1210 otherwise. */
    private Group inviteGroup(JSONObject body) {
        String token = J.str(body, "token");
        String payload = J.str(body, "payload");
        if (token == null && payload != null && payload.startsWith(INVITE_PREFIX)) token = payload.substring(INVITE_PREFIX.length());
        int dot = token == null ? -1 : token.indexOf('.');
        Group g = dot < 0 ? null : s.groups.get(token.substring(0, dot));
        if (g == null || !g.active() || !token.equals(g.inviteToken) || g.inviteExpiresAt <= s.time()) {
            throw ApiError.forbidden(1210, "群邀请已失效");
        }
        return g;
    }

    private boolean pendingJoin(Group g, String userId) {
        for (Notice n : s.notices.values()) {
            if ("group_join_request".equals(n.type) && "pending".equals(n.status) && g.id.equals(n.groupId)
                    && userId.equals(n.actorId)) {
                return true;
            }
        }
        return false;
    }

    /** The invite reply; an active member also gets the group state keys. */
    private JSONObject invite(Group g, String userId) {
        boolean member = g.members.containsKey(userId);
        String status = member ? "active" : pendingJoin(g, userId) ? "pending" : "not_member";
        JSONObject reply = J.o("invite_group", J.o("conversation_id", "group_" + g.id, "group_id", g.id, "name", g.name,
                        "avatar", g.avatar, "member_count", g.members.size()),
                "membership_status", status, "join_mode", g.joinApprovalRequired ? "approval" : "direct",
                "can_join", "not_member".equals(status) && g.members.size() < MAX_MEMBERS,
                "payload", INVITE_PREFIX + g.inviteToken);
        return member ? J.merge(reply, Views.groupState(s, g, userId)) : reply;
    }

    private Res previewInvite(Req req) {
        User me = me(req);
        return ok(J.put(invite(inviteGroup(req.json()), me.userId), "changed", false));
    }

    private Res joinByInvite(Req req) {
        User me = me(req);
        JSONObject body = req.json();
        Group g = inviteGroup(body);
        String requestId = J.req(body, "request_id");
        if (!requestId.matches("[A-Za-z0-9._:-]{1,64}")) throw ApiError.bad("request_id 无效");
        boolean changed = false;
        if (!g.members.containsKey(me.userId) && !pendingJoin(g, me.userId)) {
            if (g.members.size() >= MAX_MEMBERS) throw ApiError.forbidden(1212, "群成员已满");
            Outbox box = box();
            if (g.joinApprovalRequired) {
                Notice notice = new Notice(s.nextNoticeId(), "group_join_request", me.userId, g.ownerId, null, g.id, "",
                        "qr", requestId, s.now());
                s.notices.put(notice.id, notice);
                ContactHandler.noticeChanged(s, box, notice);
            } else {
                s.addMember(g, me.userId, "member");
                membersChanged(s, box, g, List.of(me.userId), List.of());
            }
            changed = true;
        }
        return ok(J.put(invite(g, me.userId), "changed", changed));
    }
}

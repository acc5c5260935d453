package stub.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;

import stub.server.Http.Req;
import stub.server.Http.Res;
import stub.server.Realtime.Outbox;
import stub.server.Store.Conv;
import stub.server.Store.Friendship;
import stub.server.Store.Group;
import stub.server.Store.Notice;
import stub.server.Store.Report;
import stub.server.Store.User;

/**
 * Stand-in of the app's server for runs and tests: users and relations under /app/sdk — profiles,
 * lookup by username, the own profile, friends (list, remark, block, delete), friend requests and
 * their answers (also for group invitations and join requests), notices and user reports.
 * Changes send friend.updated (the ConversationProfile as the receiver sees the other user),
 * user.updated and notice.updated.
 */
public final class ContactHandler extends Area {
    public ContactHandler(Store store, Realtime realtime) {
        super(store, realtime);
    }

    @Override
    public void register(Http.Router r) {
        r.add("GET", "/app/sdk/users/profile", req -> {
            User me = me(req);
            return ok(Views.userProfile(s, me.userId, target(req.q("user_id"))));
        });
        r.add("GET", "/app/sdk/users/lookup", req -> {
            User me = me(req);
            User user = s.userByName(req.q("username"));
            if (user == null || user.deactivated) throw ApiError.notFound(1204, "用户不存在");
            return ok(Views.userProfile(s, me.userId, user));
        });
        r.add("POST", "/app/sdk/users/me", this::updateMe);
        r.add("GET", "/app/sdk/friends", this::friends);
        r.add("POST", "/app/sdk/friends/remark", this::remark);
        r.add("POST", "/app/sdk/friends/block", this::block);
        r.add("POST", "/app/sdk/friends/delete", this::deleteFriend);
        r.add("POST", "/app/sdk/friends/requests", this::request);
        r.add("POST", "/app/sdk/friends/requests/respond", this::respond);
        r.add("GET", "/app/sdk/notices", this::notices);
        r.add("GET", "/app/sdk/notices/detail", req -> {
            User me = me(req);
            return ok(Views.notice(s, notice(req.q("notice_id"), me.userId), me.userId));
        });
        r.add("POST", "/app/sdk/reports/user", this::report);
    }

    private User target(String userId) {
        User user = s.user(userId);
        if (user == null || user.deactivated) throw ApiError.notFound(1204, "用户不存在");
        return user;
    }

    private Notice notice(String noticeId, String viewerId) {
        Notice notice = noticeId != null && noticeId.matches("[0-9]{1,18}") ? s.notices.get(Long.parseLong(noticeId)) : null;
        if (notice == null || !viewerId.equals(notice.actorId) && !viewerId.equals(notice.recipientId)) {
            throw ApiError.notFound(1205, "通知不存在");
        }
        return notice;
    }

    /**
     * A profile change: user.updated to the user and every contact, friend.updated to each friend (it carries the
     * new name's initial), conversation.updated where it shows.
     */
    static void profileChanged(Store s, Realtime rt, User user, Outbox box) {
        user.profileUpdatedAt = s.now();
        JSONObject data = J.o("user", Views.profile(user));
        box.send(user.userId, "user.updated", data);
        for (String id : s.contactsOf(user.userId)) box.send(id, "user.updated", data);
        for (String id : s.friendIds(user.userId)) box.send(id, "friend.updated", Views.userProfile(s, id, user));
        for (Conv conv : s.convs.values()) {
            if (conv.group == null && (user.userId.equals(conv.userA) || user.userId.equals(conv.userB)) && !conv.msgs.isEmpty()) {
                ChatHandler.conversationUpdated(s, box, conv, conv.peerOf(user.userId), 0);
            }
        }
    }

    /** friend.updated to both users (and the changed name in their direct chat). */
    void relationChanged(Outbox box, String a, String b) {
        for (String[] pair : new String[][] {{a, b}, {b, a}}) {
            box.send(pair[0], "friend.updated", Views.userProfile(s, pair[0], s.user(pair[1])));
            Conv conv = s.convs.get("d:" + Store.pair(a, b));
            if (conv != null && !conv.msgs.isEmpty()) ChatHandler.conversationUpdated(s, box, conv, pair[0], 0);
        }
    }

    private Res updateMe(Req req) {
        User me = me(req);
        JSONObject body = req.json();
        if (body.length() == 0) throw ApiError.bad("没有要修改的内容");
        boolean changed = false;
        if (body.has("username")) {
            String username = J.str(body, "username");
            if (username == null || !username.matches("[A-Za-z][A-Za-z0-9_.-]{2,31}")) throw ApiError.bad("用户名无效");
            User other = s.userByName(username);
            if (other != null && other != me) throw ApiError.bad("用户名已被使用");
            if (!username.equals(me.username)) {
                s.usersByName.remove(me.username.toLowerCase(java.util.Locale.ROOT));
                me.username = username;
                s.usersByName.put(username.toLowerCase(java.util.Locale.ROOT), me);
                changed = true;
            }
        }
        if (body.has("nickname")) {
            String nickname = J.req(body, "nickname").trim();
            if (nickname.isEmpty() || length(nickname) > 80 || !plain(nickname) || nickname.contains("\n")) {
                throw ApiError.bad("昵称无效");
            }
            changed |= !nickname.equals(me.nickname);
            me.nickname = nickname;
        }
        if (body.has("avatar")) {
            String avatar = J.str(body, "avatar");
            if (avatar == null || avatar.length() > 1024 || !avatar.isEmpty() && !avatar.matches("https?://\\S+")) {
                throw ApiError.bad("头像地址无效");
            }
            changed |= !avatar.equals(me.avatar);
            me.avatar = avatar;
        }
        if (body.has("signature")) {
            String signature = J.str(body, "signature");
            if (signature == null || length(signature) > 255 || !plain(signature)) throw ApiError.bad("签名无效");
            changed |= !signature.equals(me.signature);
            me.signature = signature;
        }
        String eventId = null;
        if (changed) {
            Outbox box = box();
            profileChanged(s, rt, me, box);
            eventId = box.eventId;
        }
        return ok(J.o("changed", changed, "event_id", eventId, "user", Views.profile(me)));
    }

    private Res friends(Req req) {
        User me = me(req);
        List<User> list = new ArrayList<>();
        for (String id : s.friendIds(me.userId)) list.add(s.user(id));
        Comparator<User> order = Comparator.comparing((User u) -> {
            String initial = Views.initial(Views.displayName(s, me.userId, u));
            return "#".equals(initial) ? "[" : initial;
        }).thenComparing(u -> Views.fold(Views.displayName(s, me.userId, u))).thenComparing(u -> u.userId);
        list.sort(order);
        List<JSONObject> rows = new ArrayList<>();
        TreeSet<String> initials = new TreeSet<>(Comparator.comparing((String i) -> "#".equals(i) ? "[" : i));
        for (User u : list) {
            String name = Views.displayName(s, me.userId, u);
            initials.add(Views.initial(name));
            rows.add(J.o("conversation_id", Views.directId(u.userId), "user", Views.profile(u),
                    "presence", Views.presence(u), "remark", Views.remark(s, me.userId, u.userId),
                    "display_name", name.length() > 80 ? name.substring(0, 80) : name,
                    "initial", Views.initial(name), "blocked", s.blocked(me.userId, u.userId)));
        }
        JSONObject page = page(rows, offset(req.q("cursor")), 200);
        return ok(J.put(page, "initials", new ArrayList<>(initials)));
    }

    private Res remark(Req req) {
        User me = me(req);
        User other = target(J.req(req.json(), "user_id"));
        Friendship f = s.friendship(me.userId, other.userId);
        if (f == null) throw ApiError.forbidden(1211, "不是好友");
        String remark = J.str(req.json(), "remark");
        remark = remark == null ? "" : remark.trim();
        if (length(remark) > 80 || !plain(remark) || remark.contains("\n")) throw ApiError.bad("备注最多 80 个字符");
        f.remarks.put(me.userId, remark);
        f.updatedAt = s.now();
        Outbox box = box();
        box.send(me.userId, "friend.updated", Views.userProfile(s, me.userId, other));
        Conv conv = s.convs.get("d:" + Store.pair(me.userId, other.userId));
        if (conv != null && !conv.msgs.isEmpty()) ChatHandler.conversationUpdated(s, box, conv, me.userId, 0);
        return ok(Views.userProfile(s, me.userId, other));
    }

    private Res block(Req req) {
        User me = me(req);
        User other = target(J.req(req.json(), "user_id"));
        if (other == me) throw ApiError.bad("不能拉黑自己");
        boolean blocked = J.bool(req.json(), "blocked");
        boolean changed = blocked ? s.blocks.add(me.userId + ">" + other.userId) : s.blocks.remove(me.userId + ">" + other.userId);
        if (changed) {
            Friendship f = s.friendship(me.userId, other.userId);
            if (f != null) f.updatedAt = s.now();
            if (blocked) CallHandler.endCallsBetween(s, rt, me.userId, other.userId, "blocked");
            relationChanged(box(), me.userId, other.userId);
        }
        return ok(Views.userProfile(s, me.userId, other));
    }

    private Res deleteFriend(Req req) {
        User me = me(req);
        User other = target(J.req(req.json(), "user_id"));
        if (s.friendships.remove(Store.pair(me.userId, other.userId)) != null) {
            s.friendshipsEnded.put(Store.pair(me.userId, other.userId), s.now());
            relationChanged(box(), me.userId, other.userId);
        }
        return ok(Views.userProfile(s, me.userId, other));
    }

    /** notice.updated to actor and recipient. */
    static void noticeChanged(Store s, Outbox box, Notice notice) {
        for (String id : new String[] {notice.actorId, notice.recipientId}) {
            box.send(id, "notice.updated", J.o("unread", J.o("notice", s.unreadNotices(id)),
                    "items", java.util.List.of(Views.notice(s, notice, id))));
        }
    }

    private Res request(Req req) {
        User me = me(req);
        JSONObject body = req.json();
        String requestId = J.req(body, "request_id");
        if (!requestId.matches("[A-Za-z0-9._:-]{1,64}")) throw ApiError.bad("request_id 无效");
        for (Notice n : s.notices.values()) {
            if (me.userId.equals(n.actorId) && requestId.equals(n.requestId)) return ok(J.o("notice", Views.notice(s, n, me.userId)));
        }
        User other = target(J.req(body, "user_id"));
        String message = J.str(body, "message");
        message = message == null ? "" : message;
        String source = J.str(body, "source");
        source = source == null || source.isEmpty() ? "search" : source;
        if (length(message) > 255 || message.chars().anyMatch(c -> c < 32 && c != '\n' || c == 127)) {
            throw ApiError.bad("附言无效");
        }
        if (source.length() > 64) throw ApiError.bad("source 无效");
        if (!Boolean.TRUE.equals(s.capabilities.get("add_friend"))) throw ApiError.forbidden(1202, "暂不支持添加好友");
        if (other == me) throw ApiError.bad("不能添加自己");
        if (s.friends(me.userId, other.userId)) throw new ApiError(409, 1206, "已经是好友");
        if (s.restricted(me.userId, other.userId)) throw ApiError.forbidden(1211, "无法添加对方");
        for (Notice n : s.notices.values()) {
            if ("friend_request".equals(n.type) && "pending".equals(n.status) && me.userId.equals(n.actorId)
                    && other.userId.equals(n.recipientId)) {
                return ok(J.o("notice", Views.notice(s, n, me.userId)));
            }
        }
        Notice notice = new Notice(s.nextNoticeId(), "friend_request", me.userId, other.userId, null, null, message,
                source, requestId, s.now());
        s.notices.put(notice.id, notice);
        noticeChanged(s, box(), notice);
        return ok(J.o("notice", Views.notice(s, notice, me.userId)));
    }

    private Res respond(Req req) {
        User me = me(req);
        JSONObject body = req.json();
        Notice notice = notice(J.req(body, "notice_id"), me.userId);
        String action = J.req(body, "action");
        if (!"accept".equals(action) && !"reject".equals(action)) throw ApiError.bad("action 无效");
        if (!me.userId.equals(notice.recipientId) || !"pending".equals(notice.status)) {
            throw ApiError.forbidden(1209, "该通知已处理");
        }
        Outbox box = box();
        if ("accept".equals(action)) accept(notice, box);
        long now = s.now();
        notice.status = "accept".equals(action) ? "accepted" : "rejected";
        notice.updatedAt = now;
        notice.handledAt = now;
        noticeChanged(s, box, notice);
        return ok(J.o("notice", Views.notice(s, notice, me.userId), "event_id", box.eventId));
    }

    /** What accepting does: friends, or the invitee / requester joins the group. */
    private void accept(Notice notice, Outbox box) {
        if ("friend_request".equals(notice.type)) {
            if (s.restricted(notice.actorId, notice.recipientId)) throw ApiError.forbidden(1211, "无法添加对方");
            if (!s.friends(notice.actorId, notice.recipientId)) {
                s.friendships.put(Store.pair(notice.actorId, notice.recipientId), new Friendship(s.now()));
                relationChanged(box, notice.actorId, notice.recipientId);
            }
            return;
        }
        Group group = s.groups.get(notice.groupId);
        if (group == null || !group.active()) throw ApiError.forbidden(1210, "群聊已失效");
        String joiner = "group_invitation".equals(notice.type) ? notice.subjectId : notice.actorId;
        if (!group.members.containsKey(joiner)) {
            if (group.members.size() >= GroupHandler.MAX_MEMBERS) throw ApiError.forbidden(1212, "群成员已满");
            s.addMember(group, joiner, "member");
            GroupHandler.membersChanged(s, box, group, List.of(joiner), List.of());
        }
    }

    private Res notices(Req req) {
        User me = me(req);
        List<JSONObject> rows = new ArrayList<>();
        List<Notice> list = new ArrayList<>(s.notices.values());
        list.sort((a, b) -> Long.compare(b.id, a.id));
        for (Notice n : list) {
            if (me.userId.equals(n.actorId) || me.userId.equals(n.recipientId)) rows.add(Views.notice(s, n, me.userId));
        }
        return ok(page(rows, offset(req.q("cursor")), 50));
    }

    private Res report(Req req) {
        User me = me(req);
        JSONObject body = req.json();
        String requestId = J.req(body, "request_id");
        if (!requestId.matches("[A-Za-z0-9._:-]{1,64}")) throw ApiError.bad("request_id 无效");
        Report report = s.reports.get(me.userId + "|" + requestId);
        boolean created = report == null;
        if (created) {
            User other = target(J.req(body, "user_id"));
            if (other == me) throw ApiError.bad("不能举报自己");
            long reason = J.num(body, "reason_code");
            if (reason < 1 || reason > 6) throw ApiError.bad("reason_code 无效");
            if (!Boolean.TRUE.equals(s.capabilities.get("report_user"))) throw ApiError.forbidden(1202, "暂不支持举报");
            report = new Report(requestId, me.userId, other.userId, (int) reason, s.now());
            s.reports.put(me.userId + "|" + requestId, report);
        }
        return ok(J.o("request_id", report.requestId, "status", "pending", "created_at", report.createdAt, "created", created));
    }
}

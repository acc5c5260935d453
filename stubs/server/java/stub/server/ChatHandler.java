package stub.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.server.Http.Req;
import stub.server.Http.Res;
import stub.server.Realtime.Outbox;
import stub.server.Store.Conv;
import stub.server.Store.ConvState;
import stub.server.Store.Group;
import stub.server.Store.GroupMember;
import stub.server.Store.Msg;
import stub.server.Store.User;

/**
 * Stand-in of the app's server for runs and tests: conversations and messages under /app/sdk —
 * home sync, unread calibration, conversation pages and state, message history with every cursor
 * the client uses (latest, before_seq, after_seq, around_mid, known_* resync), send, recall, delete
 * (for the deleting user), forward, search, and client error reports. Changes send
 * message.created / message.recalled / message.deleted / conversation.updated to the users they concern.
 */
public final class ChatHandler extends Area {
    /** Largest message page (the client keeps at most 30). */
    static final int PAGE = 30;

    public ChatHandler(Store store, Realtime realtime) {
        super(store, realtime);
    }

    @Override
    public void register(Http.Router r) {
        r.add("GET", "/app/sdk/home", this::home);
        r.add("GET", "/app/sdk/unread", req -> {
            User me = me(req);
            return ok(J.o("message", s.unreadMessages(me.userId), "notice", s.unreadNotices(me.userId)));
        });
        r.add("GET", "/app/sdk/conversations", req -> {
            User me = me(req);
            if (req.q("cursor") == null) throw ApiError.bad("缺少 cursor");
            return ok(page(views(me.userId), offset(req.q("cursor")), 50));
        });
        r.add("GET", "/app/sdk/conversations/resolve", this::resolve);
        r.add("POST", "/app/sdk/conversations/state", this::state);
        r.add("GET", "/app/sdk/messages", req -> {
            User me = me(req);
            return ok(history(conv(req.q("conversation_id"), me.userId), me.userId, req));
        });
        r.add("POST", "/app/sdk/messages/send", this::send);
        r.add("POST", "/app/sdk/messages/recall", this::recall);
        r.add("POST", "/app/sdk/messages/delete", this::delete);
        r.add("POST", "/app/sdk/messages/forward", this::forward);
        r.add("GET", "/app/sdk/search/messages", this::searchMessages);
        r.add("GET", "/app/sdk/search", this::search);
        r.add("POST", "/app/sdk/client-errors", this::clientError);
    }

    // ---- shared with other areas -------------------------------------------------------------

    /** The users of a conversation: both sides of a direct chat, the members of a group. */
    static List<String> members(Conv conv) {
        return conv.group == null ? List.of(conv.userA, conv.userB) : new ArrayList<>(conv.group.members.keySet());
    }

    /** Advances one user's view and sends it (conversation.updated). */
    static void conversationUpdated(Store s, Outbox box, Conv conv, String userId, int unreadDelta) {
        conv.state(userId).updatedAt = s.now();
        box.send(userId, "conversation.updated", J.o("conversation", Views.conversation(s, conv, userId),
                "unread_delta", unreadDelta));
    }

    static JSONObject mediaLimits(Store s) {
        ChatServer.Options o = s.options;
        return J.o("image", J.o("max_bytes", o.maxImageBytes), "voice", J.o("max_bytes", o.maxVoiceBytes,
                "max_duration_ms", o.maxVoiceMs), "video", J.o("max_bytes", o.maxVideoBytes),
                "file", J.o("max_bytes", o.maxFileBytes));
    }

    private List<JSONObject> views(String userId) {
        List<JSONObject> rows = new ArrayList<>();
        for (Conv conv : s.visibleConvs(userId)) rows.add(Views.conversation(s, conv, userId));
        return rows;
    }

    private Res home(Req req) {
        User me = me(req);
        return ok(J.o("unread", J.o("message", s.unreadMessages(me.userId), "notice", s.unreadNotices(me.userId)),
                "configuration_revision", s.configurationRevision, "capabilities", new JSONObject(s.capabilities),
                "media_limits", mediaLimits(s), "conversations", page(views(me.userId), 0, 50)));
    }

    private Res resolve(Req req) {
        User me = me(req);
        String target = req.q("target_id");
        Conv conv;
        if ("friend".equals(req.q("type"))) {
            User peer = s.user(target);
            if (peer == null || peer == me) throw ApiError.notFound(1201, "会话不存在");
            conv = s.direct(me.userId, peer.userId);
        } else if ("group".equals(req.q("type"))) {
            conv = s.groupConv(group(target, me.userId));
        } else {
            throw ApiError.bad("type 无效");
        }
        return ok(history(conv, me.userId, new Req("GET", req.path, Map.of(), Map.of(), null)));
    }

    private static long decimal(String value, String name) {
        if (value == null || !value.matches("[0-9]{1,18}")) throw ApiError.bad(name + " 无效");
        return Long.parseLong(value);
    }

    /** The message list reply for one window of a conversation. */
    private JSONObject history(Conv conv, String userId, Req req) {
        ConvState st = conv.state(userId);
        long last = conv.lastSeq();
        long from, to;
        String mode;
        String anchor = null;
        if (req.q("before_seq") != null) {
            mode = "before";
            to = Math.min(decimal(req.q("before_seq"), "before_seq") - 1, last);
            from = Math.max(1, to - PAGE + 1);
        } else if (req.q("after_seq") != null) {
            mode = "after";
            from = decimal(req.q("after_seq"), "after_seq") + 1;
            to = Math.min(last, from + PAGE - 1);
        } else if (req.q("around_mid") != null) {
            mode = "around";
            Msg msg = s.messages.get(decimal(req.q("around_mid"), "around_mid"));
            if (msg == null || msg.conv != conv) throw ApiError.notFound(1207, "消息不存在");
            anchor = String.valueOf(msg.mid);
            to = Math.min(last, Math.max(1, msg.seq - PAGE / 2) + PAGE - 1);
            from = Math.max(1, to - PAGE + 1);
        } else if (req.q("known_last_seq") != null) {
            long knownSeq = decimal(req.q("known_last_seq"), "known_last_seq");
            long knownUpdatedAt = decimal(req.q("known_updated_at"), "known_updated_at");
            long knownDeletion = decimal(req.q("known_deletion_revision"), "known_deletion_revision");
            if (knownSeq == last && knownUpdatedAt == s.viewUpdatedAt(conv, userId) && knownDeletion == st.deletionRevision) {
                return J.o("deletion_revision", knownDeletion, "page", J.o("mode", "unchanged", "has_older", false,
                        "has_newer", false, "start_seq", null, "end_seq", null, "anchor_mid", null),
                        "messages", new JSONArray(), "conversation", null);
            }
            mode = "reset";
            to = last;
            from = Math.max(1, last - PAGE + 1);
        } else {
            mode = "latest";
            to = last;
            from = Math.max(1, last - PAGE + 1);
        }
        JSONArray messages = new JSONArray();
        for (long seq = from; seq <= to; seq++) messages.put(Views.message(s, conv.msgs.get((int) seq - 1), userId));
        boolean empty = messages.length() == 0;
        return J.o("deletion_revision", st.deletionRevision,
                "page", J.o("mode", mode, "has_older", !empty && from > 1, "has_newer", !empty && to < last,
                        "start_seq", empty ? null : String.valueOf(from), "end_seq", empty ? null : String.valueOf(to),
                        "anchor_mid", anchor),
                "messages", messages, "conversation", Views.conversation(s, conv, userId));
    }

    private Res state(Req req) {
        User me = me(req);
        JSONObject body = req.json();
        Conv conv = conv(J.req(body, "conversation_id"), me.userId);
        String action = J.req(body, "action");
        ConvState st = conv.state(me.userId);
        long previousUpdatedAt = s.viewUpdatedAt(conv, me.userId);
        int previousUnread = s.unread(conv, me.userId);
        long last = conv.lastSeq();
        Outbox box = box();
        switch (action) {
            case "read": {
                long seq = decimal(J.req(body, "read_seq"), "read_seq");
                if (seq > last) throw ApiError.bad("read_seq 超出会话");
                if (seq > st.readSeq) {
                    st.readSeq = seq;
                    if (conv.group == null && Boolean.TRUE.equals(s.capabilities.get("read_receipt"))) {
                        conversationUpdated(s, box, conv, conv.peerOf(me.userId), 0);
                    }
                }
                break;
            }
            case "unread": {
                if (last == 0) throw ApiError.bad("会话为空");
                for (int i = conv.msgs.size() - 1; i >= 0; i--) {
                    Msg msg = conv.msgs.get(i);
                    if (!me.userId.equals(msg.senderId)) {
                        st.readSeq = Math.min(st.readSeq, msg.seq - 1);
                        break;
                    }
                }
                st.hidden = false;
                break;
            }
            case "announcement_read":
                if (conv.group == null) throw ApiError.bad("不是群聊");
                st.announcementReadAt = Math.max(st.announcementReadAt,
                        Math.min(J.num(body, "announcement_updated_at"), conv.group.announcementUpdatedAt));
                break;
            case "pin":
            case "unpin": {
                boolean value = body.has("value") ? J.bool(body, "value") : "pin".equals(action);
                if (value && last == 0) throw ApiError.bad("会话为空，不能置顶");
                st.pinned = value;
                if (value) st.hidden = false;
                break;
            }
            case "mute":
            case "unmute":
                st.muted = body.has("value") ? J.bool(body, "value") : "mute".equals(action);
                break;
            case "hide":
            case "delete":
                st.hidden = true;
                st.pinned = false;
                st.readSeq = last;
                break;
            default:
                throw ApiError.bad("action 无效");
        }
        int unreadDelta = s.unread(conv, me.userId) - previousUnread;
        conversationUpdated(s, box, conv, me.userId, unreadDelta);
        return ok(J.o("action", action, "event_id", box.eventId, "read_seq", String.valueOf(Math.min(st.readSeq, last)),
                "previous_updated_at", previousUpdatedAt, "unread_delta", unreadDelta,
                "conversation", Views.conversation(s, conv, me.userId)));
    }

    /** Refuses a send the viewer may not make in this conversation. */
    private void checkSend(Conv conv, User me) {
        if (conv.group == null) {
            String peerId = conv.peerOf(me.userId);
            if (!Boolean.TRUE.equals(s.capabilities.get("direct_chat"))) throw ApiError.forbidden(1202, "单聊已关闭");
            if (s.user(peerId).deactivated) throw ApiError.forbidden(1203, "对方账号已注销");
            if (s.restricted(me.userId, peerId)) throw ApiError.forbidden(1211, "你们之间存在拉黑，无法发送");
            if (!s.friends(me.userId, peerId) && !Boolean.TRUE.equals(s.capabilities.get("stranger_chat"))) {
                throw ApiError.forbidden(1203, "对方不是你的好友");
            }
        } else {
            Group group = conv.group;
            GroupMember member = group.members.get(me.userId);
            if (!Boolean.TRUE.equals(s.capabilities.get("group_chat"))) throw ApiError.forbidden(1202, "群聊已关闭");
            if (!group.active() || member == null) throw ApiError.forbidden(1203, "你不在该群聊中");
            if (member.sendForbiddenUntil > s.time()) throw ApiError.forbidden(1203, "你已被禁言");
            if (group.allMuted && !member.manager()) throw ApiError.forbidden(1203, "全员禁言中");
        }
    }

    private void capability(String key) {
        if (!Boolean.TRUE.equals(s.capabilities.get(key))) throw ApiError.forbidden(1202, "该功能已关闭");
    }

    private Res send(Req req) {
        User me = me(req);
        JSONObject body = req.json();
        Conv conv = conv(J.req(body, "conversation_id"), me.userId);
        String clientMessageId = J.req(body, "client_message_id");
        if (clientMessageId.getBytes(StandardCharsets.UTF_8).length > 128) throw ApiError.bad("client_message_id 过长");
        Msg existing = conv.byClientId.get(me.userId + "|" + clientMessageId);
        if (existing != null) return ok(reply(existing, me.userId, s.viewUpdatedAt(conv, me.userId), null));
        checkSend(conv, me);
        String type = J.req(body, "type");
        String text = null;
        JSONObject mentions = null, media = null, contact = null;
        switch (type) {
            case "text":
                text = J.req(body, "text");
                if (text.trim().isEmpty() || text.getBytes(StandardCharsets.UTF_8).length > 20000) throw ApiError.bad("消息内容无效");
                mentions = mentions(conv, body.optJSONObject("mentions"));
                break;
            case "contact": {
                capability("contact_card");
                User card = s.user(J.req(body, "contact_user_id"));
                if (card == null || card.deactivated) throw ApiError.notFound(1204, "名片用户不存在");
                // The client reads a card's avatar as a required URL: a user without one gets the default picture's.
                contact = J.o("user_id", card.userId, "nickname", card.nickname, "avatar",
                        card.avatar.isEmpty() ? s.options.origin() + "/media/default-avatar.png" : card.avatar);
                break;
            }
            case "image":
            case "voice":
            case "video":
            case "file":
                capability(type);
                media = MediaHandler.attachment(s, body.optJSONObject("media"), type);
                break;
            default:
                throw ApiError.bad("type 无效");
        }
        Long quoteMid = null;
        if (body.has("quote_mid") && !body.isNull("quote_mid")) {
            Msg quoted = s.messages.get(decimal(J.str(body, "quote_mid"), "quote_mid"));
            if (quoted == null || quoted.conv != conv || !"normal".equals(Views.status(quoted, me.userId))) {
                throw ApiError.notFound(1207, "引用的消息不存在");
            }
            quoteMid = quoted.mid;
        }
        return ok(deliver(conv, me.userId, clientMessageId, type, text, mentions, media, contact, quoteMid));
    }

    /** Mentions of a text message: only in groups, of members (or everyone). */
    private JSONObject mentions(Conv conv, JSONObject mentions) {
        if (mentions == null) return null;
        if (conv.group == null) throw ApiError.bad("单聊不能 @");
        String type = mentions.optString("type");
        if ("all".equals(type)) {
            if (mentions.length() != 1) throw ApiError.bad("mentions 无效");
            return J.o("type", "all");
        }
        List<String> ids = J.strings(mentions, "user_ids");
        if (!"users".equals(type) || ids.isEmpty() || ids.size() > 50 || new java.util.HashSet<>(ids).size() != ids.size()) {
            throw ApiError.bad("mentions 无效");
        }
        for (String id : ids) {
            if (!conv.group.members.containsKey(id)) throw ApiError.bad("被 @ 的用户不在群中");
        }
        return J.o("type", "users", "user_ids", ids);
    }

    /** Appends a message and sends message.created to every user of the conversation. */
    JSONObject deliver(Conv conv, String senderId, String clientMessageId, String type, String text,
            JSONObject mentions, JSONObject media, JSONObject contact, Long quoteMid) {
        List<String> members = members(conv);
        Map<String, Long> previous = new HashMap<>();
        Map<String, Integer> previousUnread = new HashMap<>();
        for (String id : members) {
            previous.put(id, s.viewUpdatedAt(conv, id));
            previousUnread.put(id, s.unread(conv, id));
        }
        Msg msg = s.append(conv, senderId, clientMessageId, type, text, mentions, media, contact, quoteMid);
        for (String id : members) conv.state(id).hidden = false;
        ConvState own = conv.state(senderId);
        own.readSeq = msg.seq;
        Outbox box = box();
        for (String id : members) {
            box.send(id, "message.created", J.o("previous_updated_at", previous.get(id),
                    "unread_delta", s.unread(conv, id) - previousUnread.get(id),
                    "conversation", Views.conversation(s, conv, id), "message", Views.message(s, msg, id)));
        }
        return reply(msg, senderId, previous.get(senderId), box.eventId);
    }

    private JSONObject reply(Msg msg, String userId, long previousUpdatedAt, String eventId) {
        return J.o("message", Views.message(s, msg, userId), "conversation", Views.conversation(s, msg.conv, userId),
                "previous_updated_at", previousUpdatedAt, "unread_delta", 0, "event_id", eventId);
    }

    private Msg message(Conv conv, String mid, String viewerId) {
        Msg msg = s.messages.get(decimal(mid, "mid"));
        if (msg == null || msg.conv != conv) throw ApiError.notFound(1207, "消息不存在");
        return msg;
    }

    private Res recall(Req req) {
        User me = me(req);
        JSONObject body = req.json();
        Conv conv = conv(J.req(body, "conversation_id"), me.userId);
        Msg msg = message(conv, J.req(body, "mid"), me.userId);
        if (!me.userId.equals(msg.senderId) || !"normal".equals(Views.status(msg, me.userId))) {
            throw ApiError.forbidden(1208, "无法撤回该消息");
        }
        if (s.time() - msg.createdAt > s.options.recallWindowMs) throw ApiError.forbidden(1208, "已超过可撤回时间");
        List<String> members = members(conv);
        Map<String, Long> previous = new HashMap<>();
        for (String id : members) previous.put(id, s.viewUpdatedAt(conv, id));
        long now = s.now();
        msg.status = "recalled";
        msg.recalledBy = me.userId;
        msg.recalledAt = now;
        msg.updatedAt = now;
        conv.updatedAt = now;
        Outbox box = box();
        for (String id : members) {
            if (conv.state(id).deleted.containsKey(msg.mid)) {
                conversationUpdated(s, box, conv, id, 0);
            } else {
                box.send(id, "message.recalled", J.o("previous_updated_at", previous.get(id), "unread_delta", 0,
                        "conversation", Views.conversation(s, conv, id), "message", Views.message(s, msg, id)));
            }
        }
        return ok(reply(msg, me.userId, previous.get(me.userId), box.eventId));
    }

    private Res delete(Req req) {
        User me = me(req);
        JSONObject body = req.json();
        Conv conv = conv(J.req(body, "conversation_id"), me.userId);
        Msg msg = message(conv, J.req(body, "mid"), me.userId);
        ConvState st = conv.state(me.userId);
        long previousRevision = st.deletionRevision;
        String eventId = null;
        if (!st.deleted.containsKey(msg.mid)) {
            long now = s.now();
            st.deleted.put(msg.mid, now);
            st.deletionRevision = now;
            Outbox box = box();
            box.send(me.userId, "message.deleted", J.o("previous_deletion_revision", previousRevision,
                    "deletion_revision", now, "conversation", Views.conversation(s, conv, me.userId),
                    "message", Views.message(s, msg, me.userId)));
            eventId = box.eventId;
        }
        JSONObject reply = reply(msg, me.userId, s.viewUpdatedAt(conv, me.userId), eventId);
        return ok(J.merge(reply, J.o("previous_deletion_revision", previousRevision, "deletion_revision", st.deletionRevision)));
    }

    /** Copies a message the user can see into another conversation (a new message of the user). */
    private Res forward(Req req) {
        User me = me(req);
        JSONObject body = req.json();
        capability("forward");
        Conv source = conv(J.req(body, "source_conversation_id"), me.userId);
        Msg original = message(source, J.req(body, "mid"), me.userId);
        if (!"normal".equals(Views.status(original, me.userId))) throw ApiError.notFound(1207, "消息不存在");
        Conv target = conv(J.req(body, "conversation_id"), me.userId);
        String clientMessageId = J.req(body, "client_message_id");
        if (clientMessageId.getBytes(StandardCharsets.UTF_8).length > 128) throw ApiError.bad("client_message_id 过长");
        Msg existing = target.byClientId.get(me.userId + "|" + clientMessageId);
        if (existing != null) return ok(reply(existing, me.userId, s.viewUpdatedAt(target, me.userId), null));
        checkSend(target, me);
        return ok(deliver(target, me.userId, clientMessageId, original.type, original.text, null, original.media,
                original.contact, null));
    }

    private Res searchMessages(Req req) {
        User me = me(req);
        Conv conv = conv(req.q("conversation_id"), me.userId);
        String query = req.q("query");
        if (query == null || length(query) < 2 || length(query) > 80) throw ApiError.bad("搜索词需为 2-80 个字符");
        long before = req.q("before_mid") == null ? Long.MAX_VALUE : decimal(req.q("before_mid"), "before_mid");
        List<JSONObject> rows = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (int i = conv.msgs.size() - 1; i >= 0 && rows.size() <= 20; i--) {
            Msg msg = conv.msgs.get(i);
            if (msg.mid >= before || !"text".equals(msg.type) || !"normal".equals(Views.status(msg, me.userId))) continue;
            int at = Views.fold(msg.text).indexOf(Views.fold(query));
            if (at < 0) continue;
            int start = Math.max(0, at - 40);
            String match = msg.text.substring(start, Math.min(msg.text.length(), start + 200));
            rows.add(J.o("message_id", String.valueOf(msg.mid), "sender", Views.profile(s.user(msg.senderId)),
                    "match_text", match, "created_at", msg.createdAt));
            ids.add(String.valueOf(msg.mid));
        }
        boolean more = rows.size() > 20;
        JSONArray items = new JSONArray();
        for (int i = 0; i < Math.min(20, rows.size()); i++) items.put(rows.get(i));
        return ok(J.o("conversation_id", req.q("conversation_id"), "query", query, "items", items,
                "next_cursor", more ? ids.get(19) : null, "has_more", more));
    }

    /** One unified search hit (all keys present, unused ones null). */
    private static JSONObject hit(String type, String conversationId, String userId, String groupId, String mid,
            String name, String avatar, String subtitle, Long createdAt) {
        return J.o("type", type, "conversation_id", conversationId, "user_id", userId, "group_id", groupId, "mid", mid,
                "name", name, "avatar", avatar, "subtitle", subtitle, "created_at", createdAt);
    }

    /** A conversation hit's subtitle: its last message as a chat list shows it (the text, else its kind). */
    private static String preview(Msg last, String viewerId) {
        String status = Views.status(last, viewerId);
        if (!"normal".equals(status)) return "recalled".equals(status) ? "[消息已撤回]" : "";
        if ("text".equals(last.type)) return last.text.length() > 200 ? last.text.substring(0, 200) : last.text;
        return Map.of("contact", "[名片]", "image", "[图片]", "voice", "[语音]", "video", "[视频]", "file", "[文件]").get(last.type);
    }

    private static JSONObject section(List<JSONObject> rows) {
        JSONArray items = new JSONArray();
        for (int i = 0; i < Math.min(20, rows.size()); i++) items.put(rows.get(i));
        return J.o("items", items, "has_more", rows.size() > 20);
    }

    private Res search(Req req) {
        User me = me(req);
        String query = req.q("query");
        if (query == null || query.trim().isEmpty() || length(query) > 80) throw ApiError.bad("搜索词需为 1-80 个字符");
        String q = Views.fold(query.trim());
        List<JSONObject> conversations = new ArrayList<>(), friends = new ArrayList<>(), groups = new ArrayList<>(),
                messages = new ArrayList<>();
        for (Conv conv : s.visibleConvs(me.userId)) {
            JSONObject view = Views.conversation(s, conv, me.userId);
            if (Views.fold(view.optString("name")).contains(q)) {
                conversations.add(hit("conversation", view.optString("conversation_id"),
                        conv.group == null ? conv.peerOf(me.userId) : null, conv.group == null ? null : conv.group.id, null,
                        view.optString("name"), view.optString("avatar"), preview(conv.last(), me.userId), conv.lastMessageAt));
            }
        }
        for (String id : s.friendIds(me.userId)) {
            User u = s.user(id);
            String name = Views.displayName(s, me.userId, u);
            if (Views.fold(name).contains(q) || Views.fold(u.nickname).contains(q) || Views.fold(u.username).contains(q)) {
                friends.add(hit("friend", Views.directId(id), id, null, null, name, u.avatar, u.username, null));
            }
        }
        for (Group g : s.groups.values()) {
            GroupMember m = g.members.get(me.userId);
            if (!g.active() || m == null) continue;
            String name = m.remark.isEmpty() ? g.name : m.remark;
            if (Views.fold(name).contains(q) || Views.fold(g.name).contains(q)) {
                groups.add(hit("group", "group_" + g.id, null, g.id, null, name, g.avatar,
                        String.valueOf(g.members.size()), null));
            }
        }
        List<Msg> found = new ArrayList<>();
        for (Conv conv : s.convs.values()) {
            boolean mine = conv.group == null ? me.userId.equals(conv.userA) || me.userId.equals(conv.userB)
                    : conv.group.members.containsKey(me.userId);
            if (!mine) continue;
            for (Msg msg : conv.msgs) {
                if ("text".equals(msg.type) && "normal".equals(Views.status(msg, me.userId)) && Views.fold(msg.text).contains(q)) {
                    found.add(msg);
                }
            }
        }
        found.sort((a, b) -> Long.compare(b.mid, a.mid));
        for (Msg msg : found) {
            JSONObject view = Views.conversation(s, msg.conv, me.userId);
            messages.add(hit("message", view.optString("conversation_id"), msg.senderId,
                    msg.conv.group == null ? null : msg.conv.group.id, String.valueOf(msg.mid), view.optString("name"),
                    view.optString("avatar"), msg.text.length() > 200 ? msg.text.substring(0, 200) : msg.text, msg.createdAt));
            if (messages.size() > 20) break;
        }
        return ok(J.o("query", query, "conversations", section(conversations), "friends", section(friends),
                "groups", section(groups), "messages", section(messages)));
    }

    private Res clientError(Req req) {
        String userId;
        try {
            userId = me(req).userId;
        } catch (ApiError e) {
            userId = null;
        }
        JSONObject report = req.json();
        J.put(report, "received_at", s.now());
        J.put(report, "reporter", userId);
        s.clientErrors.add(report);
        if (s.clientErrors.size() > 500) s.clientErrors.remove(0);
        System.out.println("[server] client error " + report.optString("severity") + " " + report.optString("error_code")
                + " " + report.optString("operation") + ": " + report.optString("message"));
        return ok(J.o("received", true));
    }
}

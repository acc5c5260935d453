package stub.server;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.server.Http.Req;
import stub.server.Http.Res;
import stub.server.Store.Conv;
import stub.server.Store.Group;
import stub.server.Store.User;

/**
 * Stand-in of the app's server for runs and tests: what the handler classes share (the store, the
 * realtime outbox, bearer authentication of /app/sdk calls, conversation lookup by the viewer's id,
 * offset cursors).
 */
public abstract class Area {
    protected final Store s;
    protected final Realtime rt;

    protected Area(Store store, Realtime realtime) {
        this.s = store;
        this.rt = realtime;
    }

    /** Adds this area's routes. */
    public abstract void register(Http.Router router);

    /** The frames of one change, under a new event id. */
    protected Realtime.Outbox box() {
        return new Realtime.Outbox(s, rt, s.nextEventId());
    }

    /** The user of an /app/sdk request (Authorization: Bearer <IM token>). */
    protected User me(Req req) {
        return AccountHandler.imUser(s, req);
    }

    protected static Res ok(JSONObject data) {
        return Res.ok(data);
    }

    /** A conversation by the viewer's id ("friend_<b64 user id>" or "group_<id>"); 1201 when the viewer has none. */
    protected Conv conv(String conversationId, String viewerId) {
        if (conversationId != null && conversationId.startsWith("group_")) {
            Group group = s.groups.get(conversationId.substring(6));
            if (group == null || !group.members.containsKey(viewerId)) {
                throw ApiError.notFound(1201, "会话不存在");
            }
            return s.groupConv(group);
        }
        String peerId = Views.peerOfDirectId(conversationId);
        User peer = s.user(peerId);
        if (peer == null || peerId.equals(viewerId)) throw ApiError.notFound(1201, "会话不存在");
        return s.direct(viewerId, peerId);
    }

    /** An active group the user is a member of; 1201 otherwise. */
    protected Group group(String groupId, String userId) {
        Group group = groupId == null ? null : s.groups.get(groupId);
        if (group == null || !group.active() || !group.members.containsKey(userId)) {
            throw ApiError.notFound(1201, "群聊不存在");
        }
        return group;
    }

    /** Offset of an "o<n>" cursor (null or empty: 0). */
    protected static int offset(String cursor) {
        if (cursor == null || cursor.isEmpty()) return 0;
        if (!cursor.matches("o[0-9]{1,9}")) throw ApiError.bad("cursor 无效");
        return Integer.parseInt(cursor.substring(1));
    }

    /** {items, has_more, next_cursor} of one page of rows. */
    protected static JSONObject page(List<JSONObject> rows, int from, int size) {
        JSONArray items = new JSONArray();
        for (int i = from; i < Math.min(rows.size(), from + size); i++) items.put(rows.get(i));
        boolean more = from + size < rows.size();
        return J.o("items", items, "has_more", more, "next_cursor", more ? "o" + (from + size) : null);
    }

    /** Code points of a string. */
    protected static int length(String value) {
        return value.codePointCount(0, value.length());
    }

    /** Rejects C0 controls (except LF and TAB) and DEL. */
    protected static boolean plain(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c < 32 && c != '\n' && c != '\t') || c == 127) return false;
        }
        return true;
    }
}

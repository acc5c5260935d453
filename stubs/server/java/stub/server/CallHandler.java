package stub.server;

import java.util.ArrayList;
import java.util.Base64;

import org.json.JSONObject;

import stub.server.Http.Req;
import stub.server.Http.Res;
import stub.server.Realtime.Outbox;
import stub.server.Store.Call;
import stub.server.Store.User;

/**
 * Stand-in of the app's server for runs and tests: 1:1 calls under /app/sdk/calls. States:
 * create → ringing (caller accepted, callee invited); accept → connecting (both connecting; room
 * credentials from then on); confirm or connected from a participant → that participant active,
 * both active → active; decline / cancel / hangup, or a timeout (no answer, no connection, lapsed
 * lease) → ended. pulse and heartbeat renew the device's lease. A participant's actions must come
 * from the device that created or accepted the call (else 1217). Every change sends call.updated
 * {call, control} to both users.
 */
public final class CallHandler extends Area {
    public static final long RING_MS = 45000, CONNECT_MS = 30000, LEASE_MS = 45000;
    public static final int PULSE_MS = 5000, HEARTBEAT_MS = 15000;

    public CallHandler(Store store, Realtime realtime) {
        super(store, realtime);
    }

    @Override
    public void register(Http.Router r) {
        r.add("POST", "/app/sdk/calls/create", this::create);
        for (String action : new String[] {"accept", "decline", "cancel", "hangup", "receive", "pulse", "heartbeat",
                "confirm", "connected", "credentials"}) {
            r.add("POST", "/app/sdk/calls/" + action, req -> action(req, action));
        }
    }

    private JSONObject control() {
        return J.o("server_time", s.time(), "pulse_interval_ms", PULSE_MS, "heartbeat_interval_ms", HEARTBEAT_MS);
    }

    /** Room credentials of a participant who is connecting or in the call, else null. */
    private JSONObject trtc(Call c, String userId) {
        String status = c.participantStatus.get(userId);
        if (!c.live() || !"connecting".equals(status) && !"active".equals(status)) return null;
        long expiresAt = s.time() + 24L * 3600 * 1000;
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return J.o("sdk_app_id", s.options.trtcAppId, "room_id", c.room, "user_id", userId,
                "user_sig", b64.encodeToString(s.hmac("sig|" + s.options.trtcAppId + "|" + userId + "|" + expiresAt)),
                "private_map_key", b64.encodeToString(s.hmac("room|" + c.room + "|" + userId)), "expires_at", expiresAt);
    }

    private JSONObject reply(Call c, String userId) {
        return J.o("call", Views.call(s, c, userId), "control", control(), "trtc", trtc(c, userId));
    }

    /** A new version of the call, sent to both users. */
    static void changed(Store s, Realtime rt, Call c, boolean bump) {
        if (bump) c.version++;
        Outbox box = new Outbox(s, rt, s.nextEventId());
        JSONObject control = J.o("server_time", s.time(), "pulse_interval_ms", PULSE_MS, "heartbeat_interval_ms", HEARTBEAT_MS);
        for (String id : new String[] {c.callerId, c.calleeId}) {
            box.send(id, "call.updated", J.o("call", Views.call(s, c, id), "control", control));
        }
    }

    static void end(Store s, Realtime rt, Call c, String reason) {
        if (!c.live()) return;
        c.status = "ended";
        c.endedAt = s.now();
        c.endReason = reason;
        c.connectExpiresAt = null;
        for (String id : new String[] {c.callerId, c.calleeId}) {
            if (!"declined".equals(c.participantStatus.get(id))) c.participantStatus.put(id, "ended");
        }
        c.lease.clear();
        changed(s, rt, c, true);
    }

    static void endCallsOf(Store s, Realtime rt, String userId, String reason) {
        for (Call c : new ArrayList<>(s.calls.values())) {
            if (c.live() && (userId.equals(c.callerId) || userId.equals(c.calleeId))) end(s, rt, c, reason);
        }
    }

    static void endCallsBetween(Store s, Realtime rt, String a, String b, String reason) {
        for (Call c : new ArrayList<>(s.calls.values())) {
            if (c.live() && (a.equals(c.callerId) && b.equals(c.calleeId) || b.equals(c.callerId) && a.equals(c.calleeId))) {
                end(s, rt, c, reason);
            }
        }
    }

    /** Ends calls whose ring, connection or lease time ran out (run every second). */
    public void sweep() {
        long now = s.time();
        for (Call c : new ArrayList<>(s.calls.values())) {
            if (!c.live()) continue;
            if ("ringing".equals(c.status) && now > c.ringDeadlineAt) end(s, rt, c, "no_answer");
            else if ("connecting".equals(c.status) && c.connectExpiresAt != null && now > c.connectExpiresAt) end(s, rt, c, "connect_timeout");
            else if (c.lease.values().stream().anyMatch(t -> t < now)) end(s, rt, c, "lease_expired");
        }
    }

    private static String device(JSONObject body) {
        String device = J.req(body, "device_id");
        if (device.length() > 128) throw ApiError.bad("device_id 无效");
        return device;
    }

    private Res create(Req req) {
        User me = me(req);
        JSONObject body = req.json();
        String device = device(body);
        String media = J.req(body, "media");
        String requestId = J.req(body, "request_id");
        if (!"audio".equals(media) && !"video".equals(media)) throw ApiError.bad("media 无效");
        if (!requestId.matches("[A-Za-z0-9._:-]{1,64}")) throw ApiError.bad("request_id 无效");
        for (Call c : s.calls.values()) {
            if (me.userId.equals(c.callerId) && requestId.equals(c.requestId)) return ok(reply(c, me.userId));
        }
        if (!Boolean.TRUE.equals(s.capabilities.get("audio".equals(media) ? "voice_call" : "video_call"))) {
            throw ApiError.forbidden(1213, "通话已关闭");
        }
        User target = s.user(J.req(body, "target_user_id"));
        if (target == null || target.deactivated || target == me) throw ApiError.notFound(1204, "用户不存在");
        if (!s.friends(me.userId, target.userId) || s.restricted(me.userId, target.userId)) {
            throw ApiError.forbidden(1215, "只能呼叫好友");
        }
        for (Call c : s.calls.values()) {
            if (c.live() && (me.userId.equals(c.callerId) || me.userId.equals(c.calleeId)
                    || target.userId.equals(c.callerId) || target.userId.equals(c.calleeId))) {
                throw new ApiError(409, 1216, me.userId.equals(c.callerId) || me.userId.equals(c.calleeId) ? "你正在通话中" : "对方忙");
            }
        }
        long now = s.now();
        Call c = new Call(s.randomHex32(), media, me.userId, target.userId, requestId, s.nextRoom(), now);
        c.participantStatus.put(me.userId, "accepted");
        c.participantStatus.put(target.userId, "invited");
        c.device.put(me.userId, device);
        c.lease.put(me.userId, now + LEASE_MS);
        c.ringDeadlineAt = now + RING_MS;
        s.calls.put(c.id, c);
        changed(s, rt, c, false);
        return ok(reply(c, me.userId));
    }

    private Res action(Req req, String action) {
        User me = me(req);
        JSONObject body = req.json();
        String device = device(body);
        Call c = s.calls.get(J.req(body, "call_id"));
        if (c == null) throw ApiError.notFound(1214, "通话不存在");
        if (!me.userId.equals(c.callerId) && !me.userId.equals(c.calleeId)) throw ApiError.forbidden(1215, "不是该通话的成员");
        boolean caller = me.userId.equals(c.callerId);
        String selected = c.device.get(me.userId);
        long now = s.now();
        if (!c.live()) {
            if ("accept".equals(action) || "decline".equals(action) || "cancel".equals(action)) {
                throw new ApiError(409, 1216, "通话已结束");
            }
            return ok(reply(c, me.userId));
        }
        if (selected != null && !selected.equals(device) && !"receive".equals(action)) {
            throw new ApiError(409, 1217, "通话已在其他设备上处理");
        }
        switch (action) {
            case "receive":
                if (caller) throw ApiError.forbidden(1215, "主叫不能接收");
                break;
            case "accept":
                if (caller || !"ringing".equals(c.status)) throw new ApiError(409, 1216, "通话状态已变化");
                c.device.put(me.userId, device);
                c.lease.put(me.userId, now + LEASE_MS);
                c.participantStatus.put(c.callerId, "connecting");
                c.participantStatus.put(c.calleeId, "connecting");
                c.status = "connecting";
                c.connectExpiresAt = now + CONNECT_MS;
                changed(s, rt, c, true);
                break;
            case "decline":
                if (caller || !"ringing".equals(c.status)) throw new ApiError(409, 1216, "通话状态已变化");
                c.participantStatus.put(me.userId, "declined");
                end(s, rt, c, "declined");
                break;
            case "cancel":
                if (!caller || !"ringing".equals(c.status)) throw new ApiError(409, 1216, "通话状态已变化");
                end(s, rt, c, "cancelled");
                break;
            case "hangup":
                if ("ringing".equals(c.status) && !caller) c.participantStatus.put(me.userId, "declined");
                end(s, rt, c, "ringing".equals(c.status) ? (caller ? "cancelled" : "declined") : "hangup");
                break;
            case "pulse":
            case "heartbeat":
                if (selected != null) c.lease.put(me.userId, now + LEASE_MS);
                break;
            case "confirm":
            case "connected":
                if ("ringing".equals(c.status)) throw new ApiError(409, 1216, "对方尚未接听");
                c.lease.put(me.userId, now + LEASE_MS);
                if (!"active".equals(c.participantStatus.get(me.userId))) {
                    c.participantStatus.put(me.userId, "active");
                    if ("active".equals(c.participantStatus.get(c.peerOf(me.userId)))) {
                        c.status = "active";
                        c.startedAt = now;
                        c.connectExpiresAt = null;
                    }
                    changed(s, rt, c, true);
                }
                break;
            default: // credentials
                if ("ringing".equals(c.status)) throw new ApiError(409, 1216, "对方尚未接听");
                break;
        }
        return ok(reply(c, me.userId));
    }
}

/*
 * Checks the rules under the IM connection. validateAuthResult is fed hand-built JWT-shaped
 * tokens. RealtimeUpdate.resolve is applied to unread totals in a HomeSnapshot. parseEvent and
 * RealtimeUpdate.parse are given malformed event frames and payloads. The helpers build each input
 * from a few numbers so that every assertion changes one field. ANN is the shared session user.
 */
package app.chat2;

import app.auth.User;
import app.chat.RealtimeProtocol;
import app.session.SessionTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;

import static app.chat2.Fixtures.rejected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules under the IM connection: the IM token's shape and expiry, unread totals from events, bad event frames. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeRulesTest {
    /**
     * The session user for every validate call. Its id u1 is what the token's user_id must match.
     */
    private static final User ANN = new User("u1", "ann", "Ann", "", "");

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Joins a Base64url header naming alg, a payload with user_id and exp, and an all-zero
     * signature of signatureBytes bytes. The result has three dot-separated parts, like a JWT.
     */
    private static String token(String alg, String userId, long exp, int signatureBytes) {
        return b64(("{\"alg\":\"" + alg + "\",\"typ\":\"JWT\"}").getBytes(StandardCharsets.UTF_8)) + "."
                + b64(("{\"user_id\":\"" + userId + "\",\"exp\":" + exp + "}").getBytes(StandardCharsets.UTF_8)) + "."
                + b64(new byte[signatureBytes]);
    }

    /**
     * nowSeconds is the clock, expiresAt is the session's own expiry, and expected is the user id
     * the caller awaits.
     */
    private static void validate(long nowSeconds, String token, long expiresAt, String expected) throws ProtocolException {
        RealtimeProtocol.validateAuthResult(nowSeconds, new SessionTask(ANN, token, expiresAt), expected);
    }

    @Test
    public void authResultMustBeAnUnexpiredJwtOfTheUser() throws Exception {
        validate(1000, token("HS256", "u1", 2000, 32), 2000, "u1");
        // The first call is valid, with now 1000 and exp 2000. Here now equals exp, and that
        // already counts as expired.
        assertEquals(ErrorCode.AUTH_INVALID, rejected(() -> validate(2000, token("HS256", "u1", 2000, 32), 2000, "u1")).code);
        // The session expiry 2001 differs from the token's exp of 2000, so the pair is refused
        // even though neither has passed.
        assertEquals(ErrorCode.AUTH_INVALID, rejected(() -> validate(1000, token("HS256", "u1", 2000, 32), 2001, "u1")).code);
        assertEquals(ErrorCode.AUTH_INVALID, rejected(() -> validate(1000, token("RS256", "u1", 2000, 32), 2000, "u1")).code);
        assertEquals(ErrorCode.AUTH_INVALID, rejected(() -> validate(1000, token("HS256", "u2", 2000, 32), 2000, "u1")).code);
        assertEquals(ErrorCode.AUTH_INVALID, rejected(() -> validate(1000, token("HS256", "u1", 2000, 31), 2000, "u1")).code);
        String twoParts = token("HS256", "u1", 2000, 32);
        // Cutting off the signature leaves two parts. Both this and the 31-byte signature above
        // are refused as AUTH_INVALID.
        assertEquals(ErrorCode.AUTH_INVALID, rejected(() -> validate(1000, twoParts.substring(0, twoParts.lastIndexOf('.')), 2000, "u1")).code);
        // The token and the session both name u1, but the caller expects u9, so the error is
        // USER_CHANGED. A token naming a user other than the session's (u2, above) is
        // AUTH_INVALID.
        assertEquals(ErrorCode.USER_CHANGED, rejected(() -> validate(1000, token("HS256", "u1", 2000, 32), 2000, "u9")).code);
    }

    /**
     * A snapshot that holds only the two unread totals; every other part is empty or null.
     */
    private static HomeSnapshot home(int messages, int notices) {
        return new HomeSnapshot(messages, notices, 1, new LinkedHashMap<>(), null, List.of(), null, false);
    }

    @Test
    public void unreadDeltasAreClampedToZeroToOneHundred() throws Exception {
        // Kind 2 adds a delta to unread messages: 98 + 5 = 103 is clamped to 100. Notices stay at
        // 4, and no full sync is requested.
        ForwardResult up = new RealtimeUpdate(2, 5, null, null, null, null, null).resolve(home(98, 4));
        assertEquals(100, up.state.unreadMessages);
        assertEquals(4, up.state.unreadNotices);
        assertFalse(up.changed);
        // 3 − 7 = −4 is clamped to 0.
        assertEquals(0, new RealtimeUpdate(2, -7, null, null, null, null, null).resolve(home(3, 0)).state.unreadMessages);
        // At the cap the real total is unknown: a decrease asks for a full sync instead.
        assertTrue(new RealtimeUpdate(2, -1, null, null, null, null, null).resolve(home(100, 0)).changed);
        // A notice update replaces the notice total only.
        ForwardResult notices = new RealtimeUpdate(1, 7, null, null, null, null, null).resolve(home(3, 2));
        assertEquals(3, notices.state.unreadMessages);
        assertEquals(7, notices.state.unreadNotices);
    }

    /**
     * Builds a frame with fixed event_id "ev:1". Only the event name, sent_at and data vary.
     */
    private static String frame(String event, long sentAt, Object data) throws Exception {
        return new JSONObject().put("event_id", "ev:1").put("event", event).put("sent_at", sentAt).put("data", data).toString();
    }

    @Test
    public void badEventFramesAreRejected() throws Exception {
        RealtimeEvent ok = RealtimeProtocol.parseEvent(frame("notice.updated", 5, new JSONObject()));
        assertEquals("notice.updated", ok.type);
        rejected(() -> RealtimeProtocol.parseEvent("not json"));
        // "ready" is refused as an event, as are a capitalised name, sent_at 0 and non-object
        // data.
        rejected(() -> RealtimeProtocol.parseEvent(frame("ready", 5, new JSONObject())));
        rejected(() -> RealtimeProtocol.parseEvent(frame("Notice.updated", 5, new JSONObject())));
        rejected(() -> RealtimeProtocol.parseEvent(frame("notice.updated", 0, new JSONObject())));
        rejected(() -> RealtimeProtocol.parseEvent(frame("notice.updated", 5, "text")));
    }

    @Test
    public void badEventPayloadsAreRejected() throws Exception {
        // Each payload reparses items from its text, so the put calls edit a fresh copy and items
        // stays unchanged.
        JSONObject items = new JSONObject().put("items", new org.json.JSONArray());
        assertEquals(1, RealtimeUpdate.parse(RealtimeProtocol.parseEvent(frame("notice.updated", 5,
                new JSONObject(items.toString()).put("unread", new JSONObject().put("notice", 3))))).kind);
        // A notice total of 3 parses as kind 1. A total of 101 is above the 100 cap and is
        // rejected.
        rejected(() -> RealtimeUpdate.parse(RealtimeProtocol.parseEvent(frame("notice.updated", 5,
                new JSONObject(items.toString()).put("unread", new JSONObject().put("notice", 101))))));
        assertEquals(1, RealtimeUpdate.parse(RealtimeProtocol.parseEvent(frame("conversation.updated", 5,
                new JSONObject().put("conversation", Fixtures.friendConversation()).put("unread_delta", 1)))).unreadCount);
        // A conversation update must carry unread_delta. With a delta of 1, unreadCount is 1.
        rejected(() -> RealtimeUpdate.parse(RealtimeProtocol.parseEvent(frame("conversation.updated", 5,
                new JSONObject().put("conversation", Fixtures.friendConversation())))));
        // This configuration payload, with revision 0 and empty capability and limit objects, is
        // rejected.
        rejected(() -> RealtimeUpdate.parse(RealtimeProtocol.parseEvent(frame("configuration.updated", 5,
                new JSONObject().put("revision", 0).put("capabilities", new JSONObject()).put("media_limits", new JSONObject())))));
    }
}

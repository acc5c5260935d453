/*
 * Tests DirectCall.fromJson on a ringing video call between two participants. It checks how the
 * peer is found, that markEnded leaves the original call unchanged, that malformed ids, kinds,
 * media, versions and participant lists are rejected, and that only an ended call carries an end
 * time and reason.
 */
package app.chat2;

import android.app.Application;

import static app.chat2.Fixtures.rejected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The call object of call replies and call events. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DirectCallTest {

    private static JSONObject participant(String nickname, String role) throws Exception {
        // The user_id is the lowercased nickname, so "Ann" gets user_id "ann".
        return new JSONObject().put("user", new JSONObject().put("user_id", nickname.toLowerCase())
                .put("nickname", nickname).put("avatar", "")).put("role", role).put("status", "invited");
    }

    /**
     * Self is the invited callee, so the peer of this call is the caller, Ann.
     */
    private static JSONObject call() throws Exception {
        return new JSONObject().put("call_id", "0123456789abcdef0123456789abcdef").put("kind", "direct")
                .put("media", "video").put("status", "ringing").put("version", 1).put("creator_id", "u1")
                .put("participants", new JSONArray().put(participant("Ann", "caller")).put(participant("Bo", "callee")))
                .put("self", new JSONObject().put("role", "callee").put("status", "invited")
                        .put("selected_device_id", JSONObject.NULL).put("lease_expires_at", JSONObject.NULL))
                .put("ring_deadline_at", 1000).put("lease_expires_at", JSONObject.NULL)
                .put("answer_expires_at", JSONObject.NULL).put("connect_expires_at", JSONObject.NULL)
                .put("started_at", JSONObject.NULL).put("ended_at", JSONObject.NULL).put("end_reason", JSONObject.NULL);
    }

    @Test
    public void callsParseWithTheirPeer() throws Exception {
        DirectCall call = DirectCall.fromJson(call());
        assertSame(MediaKind.VIDEO, call.mediaKind);
        assertSame(CallState.RINGING, call.state);
        // The peer user's deviceId field holds the caller's nickname, "Ann".
        assertEquals("Ann", call.getPeerUser().deviceId);
        // markEnded returns a new ended call. The assertion after it shows the original object is
        // still RINGING.
        DirectCall ended = call.markEnded(2000, "hangup");
        assertSame(CallState.ENDED, ended.state);
        assertSame(CallState.RINGING, call.state);
    }

    @Test
    public void malformedCallsAreRejected() throws Exception {
        // Each call breaks one rule: an uppercase id, kind "group", media "hologram", version 0,
        // or only one participant.
        rejected(() -> DirectCall.fromJson(call().put("call_id", "0123456789ABCDEF0123456789ABCDEF")));
        rejected(() -> DirectCall.fromJson(call().put("kind", "group")));
        rejected(() -> DirectCall.fromJson(call().put("media", "hologram")));
        rejected(() -> DirectCall.fromJson(call().put("version", 0)));
        rejected(() -> DirectCall.fromJson(call().put("participants", new JSONArray().put(participant("Ann", "caller")))));
    }

    @Test
    public void onlyEndedCallsCarryEndTimeAndReason() throws Exception {
        // Ended with ended_at but no end_reason is rejected. So is a ringing call carrying
        // ended_at and end_reason. Only an ended call with both fields parses.
        rejected(() -> DirectCall.fromJson(call().put("status", "ended").put("ended_at", 5)));
        rejected(() -> DirectCall.fromJson(call().put("ended_at", 5).put("end_reason", "hangup")));
        assertSame(CallState.ENDED,
                DirectCall.fromJson(call().put("status", "ended").put("ended_at", 5).put("end_reason", "hangup")).state);
    }
}

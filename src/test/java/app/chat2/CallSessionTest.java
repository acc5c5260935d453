/*
 * Tests how CallSession handles a call as it changes: which incoming DirectCall replaces the
 * current one, how a call ends when its local deadline passes, and which upkeep task is scheduled
 * in each state. session() wires a ChatClient with null collaborators into a ConnectionController
 * and sets a listener that appends every reported call to heard. call() builds the call JSON and
 * parses it through DirectCall.fromJson, so each test changes only the id, status, version and
 * ring deadline. Tests then inspect currentCall, heard and the session's handler.
 */
package app.chat2;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.auth.ImAuthProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the call session keeps a call by: which server state wins, local deadlines, and upkeep ticks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallSessionTest {
    /**
     * Thirty-two lowercase hex characters; DirectCallTest shows that an uppercase id of the same
     * form is rejected by fromJson.
     */
    private static final String ID = "0123456789abcdef0123456789abcdef";
    /**
     * JUnit creates a new test instance for each test, so this list starts empty every time and
     * its size counts the calls that reached the listener in that test alone.
     */
    private final List<DirectCall> heard = new ArrayList<>();

    /** A call session with no IM session (nothing is sent) and a listener that records what it hears. */
    private CallSession session() {
        ChatClient client = new ChatClient("https://live.chathost.example", new ImAuthProvider(null, null, null),
                new SyncRunner(null), new ConversationStore((ChatRequestBuilder) null));
        CallSession session = new CallSession(RuntimeEnvironment.getApplication(), "https://live.chathost.example",
                new ConnectionController(client));
        session.listener = new CallListener() {
            @Override
            public void onCallChanged(DirectCall call) {
                heard.add(call);
            }

            @Override
            public void onProgressChanged(ProgressCallback joinParams) {
            }
        };
        return session;
    }

    /**
     * The self entry is always the invited callee, and both caller and callee are listed.
     * started_at is set only for "active", and ended_at with end_reason only for "ended", because
     * DirectCallTest shows fromJson rejects end fields on any other status.
     */
    private static DirectCall call(String id, String status, int version, long ringDeadline) throws Exception {
        JSONObject self = new JSONObject().put("role", "callee").put("status", "invited")
                .put("selected_device_id", JSONObject.NULL).put("lease_expires_at", JSONObject.NULL);
        JSONArray people = new JSONArray();
        for (String role : new String[] {"caller", "callee"}) {
            people.put(new JSONObject().put("user", new JSONObject().put("user_id", "u-" + role).put("nickname", role)
                    .put("avatar", "")).put("role", role).put("status", "invited"));
        }
        boolean ended = "ended".equals(status);
        return DirectCall.fromJson(new JSONObject().put("call_id", id).put("kind", "direct").put("media", "audio")
                .put("status", status).put("version", version).put("creator_id", "u-caller").put("participants", people)
                .put("self", self).put("ring_deadline_at", ringDeadline).put("lease_expires_at", JSONObject.NULL)
                .put("answer_expires_at", JSONObject.NULL).put("connect_expires_at", JSONObject.NULL)
                .put("started_at", "active".equals(status) ? (Object) 4L : JSONObject.NULL)
                .put("ended_at", ended ? (Object) 5L : JSONObject.NULL).put("end_reason", ended ? "hangup" : JSONObject.NULL));
    }

    @Test
    public void aNewerVersionReplacesTheCallAndAnOlderOneIsDropped() throws Exception {
        CallSession session = session();
        // Ring deadline 30 s ahead, so no deadline can end the call while the test runs.
        long later = System.currentTimeMillis() + 30000;
        session.takeCall(call(ID, "ringing", 2, later));
        // Version 1 is older than the held version 2, so it is dropped and the call stays RINGING.
        session.takeCall(call(ID, "ended", 1, later));
        assertEquals(CallState.RINGING, session.currentCall.state);
        session.takeCall(call(ID, "ended", 3, later));
        assertEquals(CallState.ENDED, session.currentCall.state);
        // Version 4 is newer, but once the call is ENDED a later ringing state is ignored.
        session.takeCall(call(ID, "ringing", 4, later));
        assertEquals("an ended call is not revived", CallState.ENDED, session.currentCall.state);
        // Two notifications: the version 2 ringing call and the version 3 end. Neither dropped
        // update reached the listener.
        assertEquals(2, heard.size());
    }

    @Test
    public void anotherCallWaitsWhileOneIsLive() throws Exception {
        CallSession session = session();
        long later = System.currentTimeMillis() + 30000;
        session.takeCall(call(ID, "ringing", 1, later));
        // A second ringing call with a different id arrives while the first is live; currentCall
        // keeps the first id.
        session.takeCall(call("fedcba9876543210fedcba9876543210", "ringing", 1, later));
        assertEquals(ID, session.currentCall.id);
    }

    @Test
    public void aRingDeadlinePassedWithNoWordEndsTheCallHere() throws Exception {
        CallSession session = session();
        // The deadline is DEADLINE_GRACE_MS plus 1000 ms in the past, so it has passed even after
        // the grace period. onDeadline then ends the call locally with the reason ring_timeout.
        session.takeCall(call(ID, "ringing", 1, System.currentTimeMillis() - CallSession.DEADLINE_GRACE_MS - 1000));
        session.onDeadline();
        assertEquals(CallState.ENDED, session.currentCall.state);
        assertEquals("ring_timeout", session.currentCall.endReason);
        // The locally ended call is also reported to the listener as the latest call it heard.
        assertEquals(CallState.ENDED, heard.get(heard.size() - 1).state);
    }

    @Test
    public void pulsesRunWhileTheCallIsSetUpAndHeartbeatsWhileItIsActive() throws Exception {
        CallSession session = session();
        long now = System.currentTimeMillis();
        // applySnapshot is static and takes the session. A ringing snapshot must schedule
        // pulseTask on the session handler and not heartbeatTask. The numeric snapshot arguments
        // are the same in all three calls.
        CallSession.applySnapshot(session, new CallSnapshot(call(ID, "ringing", 1, now + 30000), now, 2000, 9000, null));
        assertTrue(session.handler.hasCallbacks(session.pulseTask));
        assertFalse(session.handler.hasCallbacks(session.heartbeatTask));
        // A newer active snapshot (version 2) swaps the upkeep: heartbeat is scheduled and pulse
        // is removed.
        CallSession.applySnapshot(session, new CallSnapshot(call(ID, "active", 2, now + 30000), now, 2000, 9000, null));
        assertTrue(session.handler.hasCallbacks(session.heartbeatTask));
        assertFalse(session.handler.hasCallbacks(session.pulseTask));
        // The ended snapshot (version 3) removes both tasks from the handler.
        CallSession.applySnapshot(session, new CallSnapshot(call(ID, "ended", 3, now + 30000), now, 2000, 9000, null));
        assertFalse("an ended call has no upkeep", session.handler.hasCallbacks(session.heartbeatTask));
        assertFalse("an ended call has no upkeep", session.handler.hasCallbacks(session.pulseTask));
    }
}

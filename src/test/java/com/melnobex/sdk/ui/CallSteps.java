package com.melnobex.sdk.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.melnobex.host.AppFlow;
import com.melnobex.host.TestServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.chat2.ChatClient;
import app.chat2.ImFacade;

import static org.robolectric.Shadows.shadowOf;

/** Steps of the call tests: the app's user logged in, befriended by a second user acting through the server's console. */
final class CallSteps {
    private CallSteps() {
    }

    /**
     * Logs the app's user in with the microphone and camera allowed, waits for the IM connection, and befriends a new peer.
     * The connection is ready once the home sync ends; the socket may authenticate later, and the server sends call events
     * only to authenticated sockets (a call made before would never reach the app), so both are waited for.
     */
    static String[] loggedInWithFriend() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.CAMERA");
        String me = AppFlow.registerOnServer("bob", "secret123");
        AppFlow.logIn(me, "secret123");
        if (!AppFlow.settle(15000, () -> ImFacade.instance != null && ((ChatClient) ImFacade.instance.fourth).state == 6
                && ((ChatClient) ImFacade.instance.fourth).transport.getConnection() != null)) {
            throw new AssertionError("the IM connection did not come up");
        }
        String peer = AppFlow.registerOnServer("alice", "secret123");
        String peerId = TestServer.exec("login " + peer + " secret123").replaceAll(".* as ", "").trim();
        TestServer.exec("friend " + peer + " " + me);
        TestServer.exec("login " + me + " secret123");
        TestServer.exec("accept " + me);
        return new String[] {me, peer, peerId};
    }

    /** The call a console command replied with. */
    static JSONObject call(String reply) throws Exception {
        return new JSONObject(reply).getJSONObject("call");
    }

    /** The call screen the app opened, built and shown. */
    static ActivityController<PopoCallActivity> callScreen() {
        Intent[] next = new Intent[1];
        Application app = RuntimeEnvironment.getApplication();
        if (!AppFlow.settle(10000, () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && next[0].getComponent() != null && next[0].getComponent().getClassName().equals(PopoCallActivity.class.getName()))) {
            throw new AssertionError("no call screen");
        }
        return Robolectric.buildActivity(PopoCallActivity.class, next[0]).setup();
    }

    /** The server's status of a call, as the peer sees it. */
    static String serverStatus(String peer, String callId) throws Exception {
        String reply = TestServer.exec("api " + peer + " POST /app/sdk/calls/pulse {\"call_id\":\"" + callId
                + "\",\"device_id\":\"console-" + peer + "\"}");
        int start = reply.indexOf('{');
        if (start < 0) return reply;
        JSONObject json = new JSONObject(reply.substring(start));
        JSONObject data = json.optJSONObject("data");
        return (data != null ? data : json).getJSONObject("call").getString("status");
    }

    static boolean finished(Activity activity) {
        return activity.isFinishing() || activity.isDestroyed();
    }
}

/*
 * Drives an incoming call end to end against the test server: two users become friends, the
 * callee's app is stopped, the server places an audio call, and the restarted application receives
 * it as a push. The test checks that the push leaves the call pending in the call_push preferences
 * and posts a full-screen notification on the incoming_calls channel. It then checks that opening
 * that notification's intent in MainActivity puts the call into CallManager, clears the pending
 * list and starts PopoCallActivity, which ends up ringing. Every wait goes through AppFlow.settle
 * because login, alias binding and call delivery finish asynchronously.
 */
package app.auth;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.melnobex.host.AppFlow;
import com.melnobex.host.MainActivity;
import com.melnobex.host.TestServer;
import com.melnobex.sdk.ui.PopoCallActivity;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.chat2.CallState;
import app.ui.CallManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A call push reaches the app while its process is not running; the push shows the full-screen
 * call notification, and opening it receives the call and shows the call screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CallPushTest {
    @Test
    public void anIncomingCallPushShowsTheCall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String me = AppFlow.registerOnServer("hal", "secret123");
        ActivityController<MainActivity> main = AppFlow.logIn(me, "secret123");
        PushAgent agent = PushAgent.getInstance(app);
        // Waits up to 15 seconds until the push agent holds at least one alias, since binding the
        // logged-in user happens after login returns.
        assertTrue(AppFlow.settle(15000, () -> !agent.aliases.isEmpty()));
        String peer = AppFlow.registerOnServer("ivy", "secret123");
        // The server commands act as each user in turn: the peer logs in and sends a friend
        // request, then this user logs in and accepts it, so the later call is between friends.
        TestServer.exec("login " + peer + " secret123");
        TestServer.exec("friend " + peer + " " + me);
        TestServer.exec("login " + me + " secret123");
        TestServer.exec("accept " + me);
        // A push comes while the app is gone: Android ended its process, and the push starts it again.
        main.pause().stop().destroy();
        AppFlow.killProcess();
        // The call is created on the server before the app starts again, and its JSON object is
        // reused below as the push payload so the ids match.
        JSONObject call = new JSONObject(TestServer.exec("call " + peer + " " + me + " audio")).getJSONObject("call");
        String callId = call.getString("call_id");
        // Running the Application's onCreate again starts the app as a push-launched process
        // would.
        app.onCreate();

        // A notification-type push whose extra has type call and carries the whole call object as
        // a JSON string.
        UMessage push = new UMessage(new JSONObject().put("display_type", "notification")
                .put("body", new JSONObject().put("title", peer).put("text", "邀请你进行语音通话"))
                .put("extra", new JSONObject().put("type", "call").put("call", call.toString())));
        assertTrue(PushAgent.deliver(app, push));
        // Delivery records the call id in the pending_calls string of the call_push preferences
        // until the call is taken.
        assertTrue("the call waits to be received",
                app.getSharedPreferences("call_push", 0).getString("pending_calls", "").contains(callId));
        Notification shown = null;
        // Keeps the notification posted on the incoming_calls channel; if several are listed, the
        // last one wins.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService("notification")).getAllNotifications()) {
            if ("incoming_calls".equals(n.getChannelId())) shown = n;
        }
        assertNotNull("the call notification", shown);
        assertNotNull("full screen", shown.fullScreenIntent);
        // getSavedIntent gives the Intent inside the full-screen PendingIntent; its action ends
        // with the call id, so intents for different calls have different actions.
        Intent open = shadowOf(shown.fullScreenIntent).getSavedIntent();
        assertEquals(app.getPackageName() + ".INCOMING_CALL." + callId, open.getAction());
        assertEquals("call", open.getStringExtra("type"));

        // Starting MainActivity with that intent is what opening the notification does.
        Robolectric.buildActivity(MainActivity.class, open).setup();
        // Received means CallManager holds this very call and its pending_calls entry is gone,
        // leaving an empty string.
        assertTrue("the call is received", AppFlow.settle(15000, () -> CallManager.INSTANCE.call != null
                && callId.equals(CallManager.INSTANCE.call.id)
                && "".equals(app.getSharedPreferences("call_push", 0).getString("pending_calls", ""))));
        // A one-element array lets the lambda hand the started intent back out, since a lambda can
        // only capture effectively final locals.
        Intent[] next = new Intent[1];
        assertTrue("the call screen opens", AppFlow.settle(10000, () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && next[0].getComponent() != null && PopoCallActivity.class.getName().equals(next[0].getComponent().getClassName())));
        PopoCallActivity screen = Robolectric.buildActivity(PopoCallActivity.class, next[0]).setup().get();
        // The call screen built from that intent must load the same call in the RINGING state
        // within 5 seconds.
        assertTrue("it rings", AppFlow.settle(5000, () -> screen.callInfo != null && callId.equals(screen.callInfo.id)
                && screen.callInfo.state == CallState.RINGING));
    }
}

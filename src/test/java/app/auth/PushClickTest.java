/*
 * Follows a tapped message notification end to end. A peer befriends the logged-in user and sends
 * a message through the test server, then a click is simulated on a push that names that direct
 * conversation. The click must start MainActivity. Given the click intent through newIntent,
 * MainActivity must start a chat screen from the app's own package, and that screen's header must
 * show the peer's name.
 */
package app.auth;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.melnobex.host.AppFlow;
import com.melnobex.host.MainActivity;
import com.melnobex.host.R;
import com.melnobex.host.TestServer;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.chat2.ImFacade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tapping a message notification opens the app at the chat it names. */
@RunWith(RobolectricTestRunner.class)
public class PushClickTest {
    @Test
    public void tappingAMessageNotificationOpensItsChat() throws Exception {
        String me = AppFlow.registerOnServer("fay", "secret123");
        ActivityController<MainActivity> main = AppFlow.logIn(me, "secret123");
        Application app = RuntimeEnvironment.getApplication();
        PushAgent agent = PushAgent.getInstance(app);
        assertTrue(AppFlow.settle(8000, () -> !agent.aliases.isEmpty()));
        String peer = AppFlow.registerOnServer("gus", "secret123");
        // The server's login reply ends with the user id after " as "; the regex drops everything
        // up to that point to leave the peer id.
        String peerId = TestServer.exec("login " + peer + " secret123").replaceAll(".* as ", "").trim();
        TestServer.exec("friend " + peer + " " + me);
        TestServer.exec("login " + me + " secret123");
        TestServer.exec("accept " + me);
        TestServer.exec("send " + peer + " " + me + " hello");

        // The extra addresses the push to the current account and names a direct conversation with
        // the peer as its target.
        JSONObject extra = new JSONObject().put("type", "message").put("account_alias", ImFacade.getCurrentUserId())
                .put("conversation_type", "direct").put("target_id", peerId);
        PushAgent.click(app, new UMessage(new JSONObject().put("display_type", "notification")
                .put("body", new JSONObject().put("title", peer).put("text", "hello")).put("extra", extra)));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // newIntent hands the click intent to the MainActivity that is already running instead of
        // building a second one.
        main.newIntent(open);
        Intent[] chat = new Intent[1];
        assertTrue("the chat opens", AppFlow.settle(8000, () -> (chat[0] = shadowOf(main.get()).getNextStartedActivity()) != null
                && chat[0].getComponent() != null && chat[0].getComponent().getClassName().startsWith("com.melnobex")));
        // The chat class is loaded by name because the test knows it only from the started intent.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(chat[0].getComponent().getClassName());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, chat[0]).setup();
        // The header title must become the peer's user name.
        assertTrue(AppFlow.settle(5000, () -> peer.contentEquals(((TextView) screen.get().findViewById(R.id.headerTitleText)).getText())));
    }
}

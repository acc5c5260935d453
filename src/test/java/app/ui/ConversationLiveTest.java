package app.ui;

import android.view.View;

import com.melnobex.host.AppFlow;
import com.melnobex.host.MainActivity;
import com.melnobex.host.TestServer;
import com.melnobex.sdk.ui.PopoNavigationActivity;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static app.ui.ChatSteps.open;
import static app.ui.ChatSteps.showing;
import static app.ui.ChatSteps.shown;
import static org.junit.Assert.assertTrue;

/** The chat screen (ConversationFragment) receiving the peer's messages live from the socket (a JVM of its own). */
@RunWith(RobolectricTestRunner.class)
public class ConversationLiveTest {
    @Before
    public void server() throws Exception {
        TestServer.start();
    }

    /** Each test is a fresh app process: the IM client and session live in statics. */
    @org.junit.After
    public void endProcess() {
        AppFlow.killProcess();
    }

    @Test
    public void receivesMessagesLive() throws Exception {
        String[] ab = ChatSteps.friends("alice", "bob");
        TestServer.exec("send " + ab[0] + " " + ab[1] + " first");
        ConversationFragment chat = open(ab[1], ab[0]);
        TestServer.exec("send " + ab[0] + " " + ab[1] + " live one");
        assertTrue(AppFlow.settle(5000, () -> showing(chat, "live one")));
    }

    @Test
    public void aChatOpenedBeforeItsRowReadsTheMessagesItReceives() throws Exception {
        String[] ab = ChatSteps.friends("alice", "bob");
        // as the profile's 发消息 opens it: no message yet, so the home holds no row of it
        ConversationFragment chat = openAt(ab, null);
        TestServer.exec("send " + ab[0] + " " + ab[1] + " live one");
        assertTrue(AppFlow.settle(5000, () -> showing(chat, "live one")));
        assertTrue("read on the server", readOnServer(ab[1]));
    }

    @Test
    public void aChatOpenedAtItsNewestMessageReadsItOnceShown() throws Exception {
        String[] ab = ChatSteps.friends("alice", "bob");
        TestServer.exec("send " + ab[0] + " " + ab[1] + " first");
        String mid = new JSONObject(TestServer.exec("send " + ab[0] + " " + ab[1] + " newest zebra"))
                .getJSONObject("message").getString("mid");
        // as a search hit or a message notification opens it: at that message
        ConversationFragment chat = openAt(ab, mid);
        assertTrue(AppFlow.settle(5000, () -> showing(chat, "newest zebra")));
        assertTrue("read on the server", readOnServer(ab[1]));
    }

    @Test
    public void aChatDraggedAndBackAtItsLatestKeepsReading() throws Exception {
        String[] ab = ChatSteps.friends("alice", "bob");
        TestServer.exec("send " + ab[0] + " " + ab[1] + " first");
        ConversationFragment chat = open(ab[1], ab[0]);
        ChatSteps.drag(chat.messageList, 240); // the finger lifts: the list settles at its latest
        AppFlow.settle(500);
        TestServer.exec("send " + ab[0] + " " + ab[1] + " after the drag");
        assertTrue(AppFlow.settle(5000, () -> showing(chat, "after the drag")));
        assertTrue("read on the server", readOnServer(ab[1]));
    }

    @Test
    public void aChatScrolledUpOffersTheLatestAndASendGoesBackThere() throws Exception {
        String[] ab = ChatSteps.friends("alice", "bob");
        for (int i = 0; i < 40; i++) TestServer.exec("send " + ab[0] + " " + ab[1] + " hay" + i);
        ConversationFragment chat = open(ab[1], ab[0]);
        for (int i = 0; i < 6; i++) {
            ChatSteps.drag(chat.messageList, 300);
            AppFlow.settle(300);
            // 回到最新消息 within the loaded messages, and once an older page is in
            assertTrue(chat.newMessagesButton.getVisibility() == View.VISIBLE);
        }
        ChatSteps.send(chat, "my reply");
        assertTrue(AppFlow.settle(5000, () -> showing(chat, "my reply")));
        TestServer.exec("send " + ab[0] + " " + ab[1] + " next one");
        assertTrue(AppFlow.settle(5000, () -> showing(chat, "next one")));
        assertTrue("read on the server", readOnServer(ab[1]));
    }

    @Test
    public void aReloadStartedAwayFromTheLatestGoesBackThereOnceTheChatFollowsIt() throws Exception {
        String[] ab = ChatSteps.friends("alice", "bob");
        for (int i = 0; i < 40; i++) TestServer.exec("send " + ab[0] + " " + ab[1] + " hay" + i);
        ConversationFragment chat = open(ab[1], ab[0]);
        ChatSteps.dragToOldest(chat, 40);
        // a realtime reload starts at the top (a page around the middle message); the list is back at the latest
        // before its answer lands
        chat.session.loadLatest();
        chat.setFollowingLatest(true);
        TestServer.exec("send " + ab[0] + " " + ab[1] + " next one");
        assertTrue(AppFlow.settle(5000, () -> showing(chat, "next one")));
        assertTrue("read on the server", readOnServer(ab[1]));
    }

    /** Logs ab[1] in and opens its chat with ab[0] by the chat's id (as a screen that names it does), at mid or null. */
    private static ConversationFragment openAt(String[] ab, String mid) throws Exception {
        ActivityController<MainActivity> main = AppFlow.logIn(ab[1], "secret123");
        return shown(Robolectric.buildActivity(PopoNavigationActivity.class, PopoNavigationActivity
                .conversationIntent(main.get(), ChatSteps.conversationOf(ab[1], ab[0]), mid)).setup());
    }

    private static boolean readOnServer(String user) {
        return AppFlow.settle(5000, () -> {
            try {
                return TestServer.exec("api " + user + " GET /app/sdk/unread").contains("\"message\":0");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void liveMessagesCountOnTheNewMessagesButtonAfterAJump() throws Exception {
        String[] ab = ChatSteps.friends("alice", "bob");
        String mid = new JSONObject(TestServer.exec("send " + ab[0] + " " + ab[1] + " older one"))
                .getJSONObject("message").getString("mid");
        for (int i = 0; i < 40; i++) TestServer.exec("send " + ab[0] + " " + ab[1] + " hay" + i);
        // as a search hit opens it: the chat at that message, away from the latest
        ConversationFragment chat = openAt(ab, mid);
        assertTrue(AppFlow.settle(5000, () -> showing(chat, "older one")
                && chat.newMessagesButton.getVisibility() == View.VISIBLE));
        TestServer.exec("send " + ab[0] + " " + ab[1] + " live one");
        assertTrue(AppFlow.settle(15000, () -> "1 条新消息".contentEquals(chat.newMessagesButton.getText())));
        TestServer.exec("send " + ab[0] + " " + ab[1] + " live two");
        assertTrue(AppFlow.settle(15000, () -> "2 条新消息".contentEquals(chat.newMessagesButton.getText())));
    }
}

package app.ui;

import com.melnobex.host.AppFlow;
import com.melnobex.host.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static app.ui.ChatSteps.conversationOf;
import static app.ui.ChatSteps.menu;
import static app.ui.ChatSteps.open;
import static app.ui.ChatSteps.send;
import static app.ui.ChatSteps.serverMessages;
import static app.ui.ChatSteps.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Recall and delete in the chat screen (ConversationFragment), seen on both sides (a JVM of its own). */
@RunWith(RobolectricTestRunner.class)
public class ConversationRecallTest {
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
    public void recallAndDeleteShowOnBothSides() throws Exception {
        String[] ab = ChatSteps.friends("alice", "bob");
        TestServer.exec("send " + ab[0] + " " + ab[1] + " from alice");
        JSONObject recalled = new JSONObject(TestServer.exec("send " + ab[0] + " " + ab[1] + " alice takes back"));
        ConversationFragment chat = open(ab[1], ab[0]);
        send(chat, "bob takes back");
        assertTrue(AppFlow.settle(5000, () -> chat.state.getItems().stream().anyMatch(m -> "bob takes back".equals(m.text))));

        menu(chat, "bob takes back", "撤回");
        assertTrue(AppFlow.settle(5000, () -> !showing(chat, "bob takes back")));
        assertEquals("recalled", recalledStatus(ab[0], ab[1]));

        menu(chat, "from alice", "删除");
        assertTrue(AppFlow.settle(5000, () -> !showing(chat, "from alice")));

        // the other side recalls: the message turns into a recall notice here
        TestServer.exec("recall " + ab[0] + " " + recalled.getJSONObject("message").getString("mid"));
        assertTrue(AppFlow.settle(5000, () -> !showing(chat, "alice takes back")));
        String mid = recalled.getJSONObject("message").getString("mid");
        assertTrue(AppFlow.settle(3000, () -> chat.state.getItems().stream().anyMatch(m -> mid.equals(m.messageId) && m.status == 2)));
    }

    /** The status of bob's last message as alice sees it. */
    private static String recalledStatus(String alice, String bob) throws Exception {
        JSONArray items = serverMessages(alice, conversationOf(alice, bob));
        for (int i = items.length() - 1; i >= 0; i--) {
            JSONObject m = items.getJSONObject(i);
            if (m.getJSONObject("sender").getString("username").equals(bob)) return m.getString("status");
        }
        return null;
    }
}

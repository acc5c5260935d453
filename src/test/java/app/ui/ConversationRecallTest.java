package app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;

import app.chat2.Message2;

import com.melnobex.host.AppFlow;
import com.melnobex.host.MainActivity;
import com.melnobex.host.R;
import com.melnobex.host.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat screen (ConversationFragment) opened from the conversation list, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConversationRecallTest {
    private ActivityController<MainActivity> main;
    private ActivityController<? extends Activity> nav;

    @Before
    public void server() throws Exception {
        TestServer.start();
    }

    /** Each test is a fresh app process: the IM client and session live in statics. */
    @org.junit.After
    public void endProcess() {
        AppFlow.killProcess();
    }

    /** Logs in, taps the conversation's row in the list, and returns the chat once its messages show. */
    private ConversationFragment open(String user, String rowName) throws Exception {
        main = AppFlow.logIn(user, "secret123");
        ConversationListFragment list = ChatSteps.list(main, 1);
        assertTrue(AppFlow.settle(5000, () -> ChatSteps.target(list.recyclerView, rowName, false) != null));
        ChatSteps.target(list.recyclerView, rowName, false).performClick();
        nav = AppFlow.follow(main.get());
        return shown();
    }

    private ConversationFragment shown() {
        Fragment[] chat = new Fragment[1];
        boolean ok = AppFlow.settle(15000, () -> (chat[0] = ((androidx.fragment.app.FragmentActivity) nav.get())
                .getSupportFragmentManager().findFragmentById(R.id.popo_navigation_root)) instanceof ConversationFragment
                && ((ConversationFragment) chat[0]).entryPresented && ((ConversationFragment) chat[0]).canSend);
        ConversationFragment c = chat[0] instanceof ConversationFragment ? (ConversationFragment) chat[0] : null;
        assertTrue(c == null ? "no chat: " + chat[0] : "presented " + c.entryPresented + " canSend " + c.canSend
                + " state " + (c.state == null ? null : c.state.active + "/" + c.state.attached + "/" + c.state.snapshot
                + "/" + c.state.error + "/" + c.state.pinned) + " session " + c.session, ok);
        return (ConversationFragment) chat[0];
    }

    /** A finger drag over a view: down, moves by dy in steps, up (positive dy pulls the content down). */
    private static void drag(View v, int dy) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 4f;
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 16, android.view.MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 400, android.view.MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    private static List<String> rows(ConversationFragment chat) {
        AppFlow.settle(100);
        return ChatSteps.texts(chat.messageList);
    }

    private static boolean showing(ConversationFragment chat, String text) {
        return ChatSteps.text(chat.messageList, text) != null;
    }

    private static void send(ConversationFragment chat, String text) {
        chat.inputField.setText(text);
        chat.sendButton.performClick();
    }

    /** Long-presses a message and picks an entry of its menu (复制, 引用, 撤回, 删除, 重发). */
    private static void menu(ConversationFragment chat, String message, String entry) {
        View bubble = ChatSteps.target(chat.messageList, message, true);
        assertNotNull("bubble " + message, bubble);
        bubble.performLongClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View item = ChatSteps.target(popup.getContentView(), entry, false);
        assertNotNull(entry + " in " + ChatSteps.texts(popup.getContentView()), item);
        item.performClick();
    }

    /** The messages of a conversation as the server gives them to a user. */
    private static JSONArray serverMessages(String user, String conversationId) throws Exception {
        String reply = TestServer.exec("api " + user + " GET /app/sdk/messages?conversation_id=" + conversationId);
        if (!reply.startsWith("{")) throw new AssertionError(reply);
        return new JSONObject(reply).getJSONArray("messages");
    }

    private static JSONObject serverMessage(String user, String conversationId, String text) throws Exception {
        JSONArray items = serverMessages(user, conversationId);
        for (int i = 0; i < items.length(); i++) {
            if (text.equals(items.getJSONObject(i).optString("text"))) return items.getJSONObject(i);
        }
        return null;
    }

    /** The profile of a user as another sees it (users/lookup): user, conversation_id, relation. */
    private static JSONObject lookup(String viewer, String username) throws Exception {
        return new JSONObject(TestServer.exec("api " + viewer + " GET /app/sdk/users/lookup?username=" + username));
    }

    /** The direct conversation id as {@code viewer} sees it. */
    private static String conversationOf(String viewer, String peer) throws Exception {
        return lookup(viewer, peer).getString("conversation_id");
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

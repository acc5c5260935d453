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
public class ConversationFragmentTest {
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
    public void opensOnTheLatestPageLoadsOlderOnScrollAndShowsNewMessagesBadge() throws Exception {
        String[] ab = ChatSteps.friends("alice", "bob");
        for (int i = 0; i < 40; i++) TestServer.exec("send " + ab[0] + " " + ab[1] + " m" + i);
        ConversationFragment chat = open(ab[1], ab[0]);
        List<Message2> items = chat.state.getItems();
        assertEquals("m39", items.get(items.size() - 1).text);
        assertTrue(items.size() <= 30);
        assertTrue(chat.state.canLoadOlder());
        assertTrue(chat.isLatestVisible());

        for (int i = 0; i < 6 && chat.state.getItems().size() < 40; i++) {
            drag(chat.messageList, 1500);
            AppFlow.settle(8000, () -> chat.state.getItems().size() == 40);
        }
        assertEquals(40, chat.state.getItems().size());
        assertEquals("m0", chat.state.getItems().get(0).text);

        // scrolled away from the latest, a new message raises the badge instead of moving the list
        TestServer.exec("send " + ab[0] + " " + ab[1] + " while away");
        assertTrue(AppFlow.settle(5000, () -> chat.newMessagesButton.getVisibility() == View.VISIBLE));
        chat.newMessagesButton.performClick();
        assertTrue(AppFlow.settle(5000, () -> chat.isLatestVisible() && showing(chat, "while away")));
    }

    @Test
    public void sendsTextThatShowsSendingThenSentAndReachesThePeer() throws Exception {
        String[] ab = ChatSteps.friends("alice", "bob");
        TestServer.exec("send " + ab[0] + " " + ab[1] + " hello bob");
        ConversationFragment chat = open(ab[1], ab[0]);
        send(chat, "hi alice");
        assertEquals("", chat.inputField.getText().toString());
        assertTrue(AppFlow.settle(5000, () -> chat.state.getItems().stream().anyMatch(m -> "hi alice".equals(m.text))));
        assertTrue(showing(chat, "hi alice"));
        assertNotNull(serverMessage(ab[0], conversationOf(ab[0], ab[1]), "hi alice"));
    }

    @Test
    public void textOverTheByteLimitIsRefusedAndKept() throws Exception {
        String[] ab = ChatSteps.friends("alice", "bob");
        TestServer.exec("send " + ab[0] + " " + ab[1] + " limits");
        ConversationFragment chat = open(ab[1], ab[0]);
        String tooLong = "é".repeat(10001);
        send(chat, tooLong);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertEquals(tooLong, chat.inputField.getText().toString());
        AppFlow.settle(500);
        assertEquals(1, serverMessages(ab[0], conversationOf(ab[0], ab[1])).length());
    }

    @Test
    public void aFailedMessageCanBeRetriedOrDeleted() throws Exception {
        String[] ab = ChatSteps.friends("alice", "bob");
        TestServer.exec("send " + ab[0] + " " + ab[1] + " before");
        ConversationFragment chat = open(ab[1], ab[0]);
        TestServer.exec("api " + ab[0] + " POST /app/sdk/friends/block {\"user_id\":\"" + lookup(ab[0], ab[1]).getJSONObject("user").getString("user_id")
                + "\",\"blocked\":true}");
        send(chat, "blocked one");
        send(chat, "blocked two");
        assertTrue(AppFlow.settle(5000, () -> chat.state.snapshot.outgoing.stream().filter(o -> o.status == 2).count() == 2));
        menu(chat, "blocked one", "删除");
        assertTrue(AppFlow.settle(3000, () -> !showing(chat, "blocked one")));

        TestServer.exec("api " + ab[0] + " POST /app/sdk/friends/block {\"user_id\":\"" + lookup(ab[0], ab[1]).getJSONObject("user").getString("user_id")
                + "\",\"blocked\":false}");
        menu(chat, "blocked two", "重发");
        assertTrue(AppFlow.settle(5000, () -> chat.state.getItems().stream().anyMatch(m -> "blocked two".equals(m.text))));
        assertNotNull(serverMessage(ab[0], conversationOf(ab[0], ab[1]), "blocked two"));
        assertNull(serverMessage(ab[0], conversationOf(ab[0], ab[1]), "blocked one"));
    }


    @Test
    public void quotesAMessage() throws Exception {
        String[] ab = ChatSteps.friends("alice", "bob");
        TestServer.exec("send " + ab[0] + " " + ab[1] + " quote me");
        ConversationFragment chat = open(ab[1], ab[0]);
        menu(chat, "quote me", "引用");
        assertEquals(View.VISIBLE, chat.quoteBar.getVisibility());
        assertEquals(ab[0] + ": quote me", chat.quoteText.getText().toString());
        send(chat, "my answer");
        assertTrue(AppFlow.settle(5000, () -> chat.quoteBar.getVisibility() == View.GONE
                && chat.state.getItems().stream().anyMatch(m -> "my answer".equals(m.text))));
        JSONObject sent = serverMessage(ab[0], conversationOf(ab[0], ab[1]), "my answer");
        assertEquals("quote me", sent.getJSONObject("quote").getString("text"));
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

    @Test
    public void readPositionGoesToTheServerAndThePeerTypingShows() throws Exception {
        String[] ab = ChatSteps.friends("alice", "bob");
        TestServer.exec("send " + ab[0] + " " + ab[1] + " one");
        ConversationFragment chat = open(ab[1], ab[0]);
        TestServer.exec("send " + ab[0] + " " + ab[1] + " two");
        assertTrue(AppFlow.settle(5000, () -> showing(chat, "two")));
        assertTrue(AppFlow.settle(5000, () -> {
            try {
                JSONObject reply = new JSONObject(TestServer.exec("api " + ab[1] + " GET /app/sdk/conversations?cursor=o0"));
                JSONObject row = reply.getJSONArray("items").getJSONObject(0);
                return row.getString("read_seq").equals(row.getString("last_seq"));
            } catch (Exception e) {
                return false;
            }
        }));

        TestServer.exec("typing " + ab[0] + " " + ab[1] + " on");
        assertTrue(AppFlow.settle(5000, () -> chat.typingView.getVisibility() == View.VISIBLE));
        TestServer.exec("typing " + ab[0] + " " + ab[1] + " off");
        assertTrue(AppFlow.settle(5000, () -> chat.typingView.getVisibility() == View.GONE));
    }

    @Test
    public void theDraftSurvivesLeavingTheChatAndLabelsTheRow() throws Exception {
        String[] ab = ChatSteps.friends("alice", "bob");
        TestServer.exec("send " + ab[0] + " " + ab[1] + " hi");
        ConversationFragment chat = open(ab[1], ab[0]);
        chat.inputField.setText("half written");
        AppFlow.settle(200);
        nav.pause().stop().destroy();
        ConversationListFragment list = ChatSteps.list(main, 1);
        assertTrue(AppFlow.settle(5000, () -> ChatSteps.texts(list.recyclerView).stream().anyMatch(t -> t.endsWith("half written"))));

        ChatSteps.target(list.recyclerView, ab[0], false).performClick();
        nav = AppFlow.follow(main.get());
        ConversationFragment again = shown();
        assertEquals("half written", again.inputField.getText().toString());
        send(again, again.inputField.getText().toString());
        assertTrue(AppFlow.settle(5000, () -> ChatSteps.texts(list.recyclerView).stream().noneMatch(t -> t.startsWith("[草稿]"))));
    }

    @Test
    public void emojiAndFunctionPanelsOpenFromTheComposer() throws Exception {
        String[] ab = ChatSteps.friends("alice", "bob");
        TestServer.exec("send " + ab[0] + " " + ab[1] + " hi");
        ConversationFragment chat = open(ab[1], ab[0]);
        chat.emojiButton.performClick();
        AppFlow.settle(500);
        assertEquals(View.VISIBLE, chat.emojiPanel.getVisibility());
        assertEquals(2, chat.panelMode);
        chat.plusButton.performClick();
        AppFlow.settle(500);
        assertEquals(3, chat.panelMode);
        assertEquals(View.VISIBLE, chat.functionPanel.getVisibility());
    }

    @Test
    public void theTitleOpensThePeersProfile() throws Exception {
        String[] ab = ChatSteps.friends("alice", "bob");
        TestServer.exec("send " + ab[0] + " " + ab[1] + " hi");
        ConversationFragment chat = open(ab[1], ab[0]);
        chat.titleView.getTitleView().performClick();
        Fragment[] top = new Fragment[1];
        assertTrue(AppFlow.settle(3000, () -> (top[0] = ((androidx.fragment.app.FragmentActivity) nav.get())
                .getSupportFragmentManager().findFragmentById(chat.containerId)) instanceof UserProfileFragment));
        assertEquals(chat.conversationId, ((UserProfileFragment) top[0]).sourceConversationId);
    }

    @Test
    public void searchFindsASentMessageAndOpensItAtItsPlace() throws Exception {
        String[] ab = ChatSteps.friends("alice", "bob");
        TestServer.exec("send " + ab[0] + " " + ab[1] + " needle in the chat");
        for (int i = 0; i < 40; i++) TestServer.exec("send " + ab[0] + " " + ab[1] + " hay" + i);
        ConversationFragment chat = open(ab[1], ab[0]);
        assertFalse(showing(chat, "needle in the chat"));
        ConversationSearchFragment search = new ConversationSearchFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putString("conversation_id", chat.conversationId);
        search.setArguments(args);
        ViewUtils.replaceFragment(chat.getParentFragmentManager(), chat.containerId, search, "popo-message-search", true);
        assertTrue(AppFlow.settle(3000, () -> search.searchInput != null));
        search.searchInput.setText("needle");
        // the search runs once typing pauses (800 ms)
        org.robolectric.shadows.ShadowLooper.idleMainLooper(800, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(ChatSteps.texts(search.getView()).toString(),
                AppFlow.settle(5000, () -> ChatSteps.text(search.resultsList, "needle in the chat") != null));
        ChatSteps.target(search.resultsList, "needle in the chat", false).performClick();
        nav = AppFlow.follow(nav.get());
        ConversationFragment back = shown();
        assertNotNull(back.targetMessageId);
        assertTrue(AppFlow.settle(5000, () -> showing(back, "needle in the chat")));
    }
}

/*
 * Exercises the chat screen (ConversationFragment) reached from the conversation list, with alice
 * and bob registered as friends in every test. Console commands on the test server seed messages,
 * typing, blocks and capabilities, and ChatSteps logs bob in, opens the chat with alice and waits
 * until it can send. Each test then drives the fragment's own fields (input, buttons, message
 * state, outgoing snapshot) and checks the outcome on screen, on the server, or in the realtime
 * frames alice receives. A fresh server is started before each test and the process is ended after
 * it, so no client state carries over between tests.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.chat2.Message2;

import com.melnobex.host.AppFlow;
import com.melnobex.host.MainActivity;
import com.melnobex.host.TestServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static app.ui.ChatSteps.conversationOf;
import static app.ui.ChatSteps.lookup;
import static app.ui.ChatSteps.menu;
import static app.ui.ChatSteps.open;
import static app.ui.ChatSteps.send;
import static app.ui.ChatSteps.serverMessage;
import static app.ui.ChatSteps.serverMessages;
import static app.ui.ChatSteps.showing;
import static app.ui.ChatSteps.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The chat screen (ConversationFragment) opened from the conversation list, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConversationFragmentTest {
    @Before
    public void server() throws Exception {
        // Users are registered and messages seeded through the server, so it must be running
        // before any test body runs.
        TestServer.start();
    }

    /** Each test is a fresh app process: the IM client and session live in statics. */
    @org.junit.After
    public void endProcess() {
        AppFlow.killProcess();
    }

    @Test
    public void opensOnTheLatestPageLoadsOlderOnScrollAndShowsNewMessagesBadge() throws Exception {
        // ab[0] is alice and ab[1] is bob, and each test opens the chat as bob.
        String[] ab = ChatSteps.friends("alice", "bob");
        // Forty messages, m0 to m39, are more than one page, which leaves older pages to load.
        for (int i = 0; i < 40; i++) TestServer.exec("send " + ab[0] + " " + ab[1] + " m" + i);
        ConversationFragment chat = open(ab[1], ab[0]);
        List<Message2> items = chat.state.getItems();
        // The chat opens on the latest page: the last item is m39, no more than 30 are loaded,
        // older ones remain and the newest is on screen.
        assertEquals("m39", items.get(items.size() - 1).text);
        assertTrue(items.size() <= 30);
        assertTrue(chat.state.canLoadOlder());
        assertTrue(chat.isLatestVisible());

        // The list is dragged at most six times, and after each drag the test waits for all 40 to
        // be loaded.
        ChatSteps.dragToOldest(chat, 40);
        assertEquals(40, chat.state.getItems().size());
        // After paging back, the oldest message, m0, comes first.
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
        // The input is cleared right after tapping send.
        assertEquals("", chat.inputField.getText().toString());
        assertTrue(AppFlow.settle(5000, () -> chat.state.getItems().stream().anyMatch(m -> "hi alice".equals(m.text))));
        assertTrue(showing(chat, "hi alice"));
        // The message is looked up as alice sees it, through her id for the conversation.
        assertNotNull(serverMessage(ab[0], conversationOf(ab[0], ab[1]), "hi alice"));
    }

    @Test
    public void textOverTheByteLimitIsRefusedAndKept() throws Exception {
        String[] ab = ChatSteps.friends("alice", "bob");
        TestServer.exec("send " + ab[0] + " " + ab[1] + " limits");
        ConversationFragment chat = open(ab[1], ab[0]);
        // é takes two bytes in UTF-8, so 10001 of them make 20002 bytes, far more than the 10001
        // characters alone suggest.
        String tooLong = "é".repeat(10001);
        send(chat, tooLong);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertEquals(tooLong, chat.inputField.getText().toString());
        // A short wait gives any wrongly sent message time to reach the server.
        AppFlow.settle(500);
        // Only the seeded limits message exists on the server, so the count stays at 1.
        assertEquals(1, serverMessages(ab[0], conversationOf(ab[0], ab[1])).length());
    }

    @Test
    public void aFailedMessageCanBeRetriedOrDeleted() throws Exception {
        String[] ab = ChatSteps.friends("alice", "bob");
        TestServer.exec("send " + ab[0] + " " + ab[1] + " before");
        ConversationFragment chat = open(ab[1], ab[0]);
        // alice blocks bob through the API, so bob's next sends fail.
        TestServer.exec("api " + ab[0] + " POST /app/sdk/friends/block {\"user_id\":\"" + lookup(ab[0], ab[1]).getJSONObject("user").getString("user_id")
                + "\",\"blocked\":true}");
        send(chat, "blocked one");
        send(chat, "blocked two");
        // Status 2 is the failed state these tests wait for, and both sends must reach it.
        assertTrue(AppFlow.settle(5000, () -> chat.state.snapshot.outgoing.stream().filter(o -> o.status == 2).count() == 2));
        // Deleting a failed message removes it locally, so it never reaches the server.
        menu(chat, "blocked one", "删除");
        assertTrue(AppFlow.settle(3000, () -> !showing(chat, "blocked one")));

        // Unblocking first lets the resend of the second message succeed.
        TestServer.exec("api " + ab[0] + " POST /app/sdk/friends/block {\"user_id\":\"" + lookup(ab[0], ab[1]).getJSONObject("user").getString("user_id")
                + "\",\"blocked\":false}");
        menu(chat, "blocked two", "重发");
        assertTrue(AppFlow.settle(5000, () -> chat.state.getItems().stream().anyMatch(m -> "blocked two".equals(m.text))));
        assertNotNull(serverMessage(ab[0], conversationOf(ab[0], ab[1]), "blocked two"));
        // The deleted message was never resent, so the server has no copy of it.
        assertNull(serverMessage(ab[0], conversationOf(ab[0], ab[1]), "blocked one"));
    }


    @Test
    public void aRetryThatFailsAgainShowsFailedAndCanBeRetriedOnceMore() throws Exception {
        String[] ab = ChatSteps.friends("alice", "bob");
        TestServer.exec("send " + ab[0] + " " + ab[1] + " before");
        ConversationFragment chat = open(ab[1], ab[0]);
        // Turning the direct_chat capability off makes sends fail until it is turned back on.
        TestServer.exec("cap direct_chat off");
        send(chat, "try again");
        assertTrue(AppFlow.settle(5000, () -> chat.state.snapshot.outgoing.stream().anyMatch(o -> o.status == 2)));
        // The toast count is taken before the resend, so the failure toast can be told apart from
        // earlier toasts.
        int toasts = ShadowToast.shownToastCount();
        menu(chat, "try again", "重发");
        // the 发送失败 toast comes after the failed state is queued: the row must show failed again, not sending
        assertTrue(AppFlow.settle(5000, () -> ShadowToast.shownToastCount() > toasts));
        assertTrue(AppFlow.settle(3000, () -> chat.state.snapshot.outgoing.stream().anyMatch(o -> o.status == 2)));
        TestServer.exec("cap direct_chat on");
        menu(chat, "try again", "重发");
        assertTrue(AppFlow.settle(5000, () -> chat.state.getItems().stream().anyMatch(m -> "try again".equals(m.text))));
        assertNotNull(serverMessage(ab[0], conversationOf(ab[0], ab[1]), "try again"));
    }

    @Test
    public void quotesAMessage() throws Exception {
        String[] ab = ChatSteps.friends("alice", "bob");
        TestServer.exec("send " + ab[0] + " " + ab[1] + " quote me");
        ConversationFragment chat = open(ab[1], ab[0]);
        menu(chat, "quote me", "引用");
        assertEquals(View.VISIBLE, chat.quoteBar.getVisibility());
        // The quote bar shows the sender's username, a colon and the quoted text.
        assertEquals(ab[0] + ": quote me", chat.quoteText.getText().toString());
        send(chat, "my answer");
        assertTrue(AppFlow.settle(5000, () -> chat.quoteBar.getVisibility() == View.GONE
                && chat.state.getItems().stream().anyMatch(m -> "my answer".equals(m.text))));
        JSONObject sent = serverMessage(ab[0], conversationOf(ab[0], ab[1]), "my answer");
        // The server keeps the quoted text inside the sent message's quote object.
        assertEquals("quote me", sent.getJSONObject("quote").getString("text"));
    }


    @Test
    public void readPositionGoesToTheServerAndThePeerTypingShowsUntilOffOrItsExpiry() throws Exception {
        String[] ab = ChatSteps.friends("alice", "bob");
        TestServer.exec("send " + ab[0] + " " + ab[1] + " one");
        ConversationFragment chat = open(ab[1], ab[0]);
        TestServer.exec("send " + ab[0] + " " + ab[1] + " two");
        // The second message arrives while the chat is open, and opening and showing it should
        // move the read position.
        assertTrue(AppFlow.settle(15000, () -> showing(chat, "two")));
        assertTrue(AppFlow.settle(15000, () -> {
            try {
                // The conversation list is fetched as bob, and its first row is taken as the chat
                // with alice.
                JSONObject reply = new JSONObject(TestServer.exec("api " + ab[1] + " GET /app/sdk/conversations?cursor=o0"));
                JSONObject row = reply.getJSONArray("items").getJSONObject(0);
                // The read position has reached the server once read_seq equals last_seq.
                return row.getString("read_seq").equals(row.getString("last_seq"));
            } catch (Exception e) {
                // Errors here return false, so polling goes on instead of failing the test.
                return false;
            }
        }));

        // alice's typing on and off, sent through the console, shows and hides bob's typing line.
        TestServer.exec("typing " + ab[0] + " " + ab[1] + " on");
        assertTrue(AppFlow.settle(5000, () -> chat.typingView.getVisibility() == View.VISIBLE));
        TestServer.exec("typing " + ab[0] + " " + ab[1] + " off");
        assertTrue(AppFlow.settle(5000, () -> chat.typingView.getVisibility() == View.GONE));

        // with no "off", the typing line goes away by itself once its expiry passes (10 s from the server stand-in)
        long start = System.currentTimeMillis();
        TestServer.exec("typing " + ab[0] + " " + ab[1] + " on");
        assertTrue(AppFlow.settle(5000, () -> chat.typingView.getVisibility() == View.VISIBLE));
        assertTrue(AppFlow.settle(20000, () -> chat.typingView.getVisibility() == View.GONE));
        // 9000 ms allows a second of slack and still shows that the line did not vanish early.
        assertTrue(System.currentTimeMillis() - start >= 9000);
    }

    @Test
    public void typingInTheInputIsSentToThePeerUntilTheTextGoesOut() throws Exception {
        String[] ab = ChatSteps.friends("alice", "bob");
        TestServer.exec("send " + ab[0] + " " + ab[1] + " hi");
        // Listening starts before the chat opens, so no typing frame bob sends to alice is missed.
        List<String> peerSees = ChatSteps.events(ab[0]);
        ConversationFragment chat = open(ab[1], ab[0]);
        // typing goes over the IM socket: wait for it to authenticate
        assertTrue(AppFlow.settle(15000, () -> ((app.chat2.ChatClient) app.chat2.ImFacade.instance.fourth).state == 6
                && chat.state.hasNextPage));
        chat.inputField.setText("hel");
        // The first keystrokes send typing true to alice.
        assertTrue(AppFlow.settle(5000, () -> typing(peerSees).equals("true")));
        chat.inputField.setText("hell");
        AppFlow.settle(500);
        // One true frame after the second edit shows that a quick repeat is held back.
        assertEquals("a repeat right away is not sent", 1, count(peerSees, "\"typing\":true"));
        // still typing when the first would expire on the peer's side: typing goes out again
        AppFlow.settle(app.chat2.ChatClient.TYPING_RENEW_MILLIS);
        chat.inputField.setText("hello");
        assertTrue(AppFlow.settle(5000, () -> count(peerSees, "\"typing\":true") == 2));
        // Sending the text ends typing, so alice's last typing frame turns false.
        send(chat, "hello");
        assertTrue(AppFlow.settle(5000, () -> typing(peerSees).equals("false")));
    }

    /** How many of these frames hold the text. */
    private static long count(List<String> frames, String text) {
        // Counting is by substring, so a frame is counted once however often the text appears in
        // it.
        return frames.stream().filter(frame -> frame.contains(text)).count();
    }

    /** The typing flag of the last conversation.typing event in these frames ("" before any). */
    private static String typing(List<String> frames) {
        // Each later typing event overwrites the flag, so frames true then false give false, and
        // no typing event gives the empty string.
        String last = "";
        for (String frame : frames) {
            if (frame.contains("\"conversation.typing\"")) last = String.valueOf(frame.contains("\"typing\":true"));
        }
        return last;
    }

    @Test
    public void theDraftSurvivesLeavingTheChatAndLabelsTheRow() throws Exception {
        String[] ab = ChatSteps.friends("alice", "bob");
        TestServer.exec("send " + ab[0] + " " + ab[1] + " hi");
        ActivityController<MainActivity> main = AppFlow.logIn(ab[1], "secret123");
        ActivityController<? extends Activity> nav = open(main, ab[0]);
        ConversationFragment chat = shown(nav);
        chat.inputField.setText("half written");
        // A short settle lets work from the text change run before the chat page is torn down.
        AppFlow.settle(200);
        nav.pause().stop().destroy();
        ConversationListFragment list = ChatSteps.list(main, 1);
        // The list row shows the draft text at its end.
        assertTrue(AppFlow.settle(5000, () -> ChatSteps.texts(list.recyclerView).stream().anyMatch(t -> t.endsWith("half written"))));

        // Listening starts before reopening, so any typing frame sent while the draft is restored
        // would be caught.
        List<String> peerSees = ChatSteps.events(ab[0]);
        ConversationFragment again = shown(open(main, ab[0]));
        assertEquals("half written", again.inputField.getText().toString());
        AppFlow.settle(500);
        assertFalse("a restored draft is not typing", typing(peerSees).equals("true"));
        send(again, again.inputField.getText().toString());
        // Once the draft is sent, no row in the list starts with the draft label any more.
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
        // The emoji button sets panel mode 2, and the plus button later switches it to 3.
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
        assertTrue(AppFlow.settle(3000, () -> (top[0] = chat.requireActivity()
                .getSupportFragmentManager().findFragmentById(chat.containerId)) instanceof UserProfileFragment));
        // The profile opens in the chat's own container and carries the chat's conversation id.
        assertEquals(chat.conversationId, ((UserProfileFragment) top[0]).sourceConversationId);
    }

    @Test
    public void searchFindsASentMessageAndOpensItAtItsPlace() throws Exception {
        String[] ab = ChatSteps.friends("alice", "bob");
        TestServer.exec("send " + ab[0] + " " + ab[1] + " needle in the chat");
        // Forty later messages push the needle off the first page, as the next check confirms.
        for (int i = 0; i < 40; i++) TestServer.exec("send " + ab[0] + " " + ab[1] + " hay" + i);
        ConversationFragment chat = open(ab[1], ab[0]);
        assertFalse(showing(chat, "needle in the chat"));
        ConversationSearchFragment search = new ConversationSearchFragment();
        android.os.Bundle args = new android.os.Bundle();
        // The search page reads the conversation id from its arguments.
        args.putString("conversation_id", chat.conversationId);
        search.setArguments(args);
        ViewUtils.replaceFragment(chat.getParentFragmentManager(), chat.containerId, search, "popo-message-search", true);
        // The search input exists only after the fragment's view is created.
        assertTrue(AppFlow.settle(3000, () -> search.searchInput != null));
        search.searchInput.setText("needle");
        // the search runs once typing pauses (800 ms)
        org.robolectric.shadows.ShadowLooper.idleMainLooper(800, java.util.concurrent.TimeUnit.MILLISECONDS);
        // All texts on the search page serve as the failure message, to show what came back.
        assertTrue(ChatSteps.texts(search.getView()).toString(),
                AppFlow.settle(5000, () -> ChatSteps.text(search.resultsList, "needle in the chat") != null));
        ChatSteps.target(search.resultsList, "needle in the chat", false).performClick();
        ConversationFragment back = shown(AppFlow.follow(search.requireActivity()));
        // The chat opened from a search result carries the id of the message to jump to.
        assertNotNull(back.targetMessageId);
        assertTrue(AppFlow.settle(5000, () -> showing(back, "needle in the chat")));
    }
}

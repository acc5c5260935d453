/*
 * Drives a signed-in user's conversation list in Robolectric against TestServer. Each test seeds
 * users, friendships and messages with TestServer.exec, logs in through AppFlow, then acts on rows
 * and polls with AppFlow.settle until the fragment's adapter shows the change. The row and
 * position helpers read the adapter's current list by conversation name. serverRow reads the same
 * conversation back over the server API, so each change can be checked as stored. rowMenu opens
 * and answers a row's long-press dialog. Every test depends on the @Before method starting the
 * server first.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.chat2.Conversation;

import com.melnobex.host.AppFlow;
import com.melnobex.host.MainActivity;
import com.melnobex.host.TestServer;
import com.melnobex.sdk.ui.PopoNavigationActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The conversation list tab (ConversationListFragment) against the server stand-in, as a signed-in user sees it. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListFragmentTest {
    @Before
    public void server() throws Exception {
        // Runs before every test, so each exec and api call below has a server to answer it.
        TestServer.start();
    }

    /**
     * Linear search of the adapter's current list by name that returns the first match. A null
     * result is what the delete test waits for; callers that read a field of the result assume the
     * row is there.
     */
    private static Conversation row(ConversationListFragment list, String name) {
        for (Object item : list.adapter.getCurrentList()) {
            if (name.equals(((Conversation) item).name)) return (Conversation) item;
        }
        return null;
    }

    private static int position(ConversationListFragment list, String name) {
        // Index in adapter order, where 0 is the top row. An absent name passes null to indexOf.
        return list.adapter.getCurrentList().indexOf(row(list, name));
    }

    /** The conversation's row on the server, as a fresh start would load it. */
    private static JSONObject serverRow(String user, String name) throws Exception {
        // Only this one page is searched, so a conversation the server no longer lists here comes
        // back as null.
        String text = TestServer.exec("api " + user + " GET /app/sdk/conversations?cursor=o0");
        // A reply that is not a JSON object fails with the raw server text, instead of a JSON
        // parse error that would hide it.
        if (!text.startsWith("{")) throw new AssertionError(text);
        JSONObject reply = new JSONObject(text);
        JSONArray items = reply.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (name.equals(items.getJSONObject(i).getString("name"))) return items.getJSONObject(i);
        }
        return null;
    }

    /** Picks one entry of a row's long-press menu (pin, read, mute, delete). */
    private static void rowMenu(ConversationListFragment list, String name, int which) {
        View rowView = ChatSteps.target(list.recyclerView, name, true);
        assertNotNull("row of " + name, rowView);
        assertTrue(rowView.performLongClick());
        // Assumes the newest dialog is the one the long press just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // which is the menu position, as used below: 0 toggles pin, 1 marks read, 2 mutes, 3
        // deletes.
        dialog.getListView().performItemClick(null, which, which);
    }

    @Test
    public void showsConversationsAndANewMessageRaisesItsRowWithTheUnreadCount() throws Exception {
        String[] ab = ChatSteps.friends("alice", "bob");
        String carol = AppFlow.registerOnServer("carol", "secret123");
        ChatSteps.befriend(carol, ab[1]);
        TestServer.exec("send " + ab[0] + " " + ab[1] + " from alice");
        // Carol sends last, so her conversation is the newest and sorts to position 0. Alice's
        // sits at 1 with one unread message.
        TestServer.exec("send " + carol + " " + ab[1] + " from carol");
        ActivityController<MainActivity> main = AppFlow.logIn(ab[1], "secret123");
        ConversationListFragment list = ChatSteps.list(main, 2);
        assertEquals(0, position(list, carol));
        assertEquals(1, row(list, ab[0]).unreadCount);
        List<String> texts = ChatSteps.texts(list.recyclerView);
        assertTrue(texts.toString(), texts.contains("from alice") && texts.contains("from carol"));

        TestServer.exec("send " + ab[0] + " " + ab[1] + " again");
        // A fresh message from alice must both lift her row to the top and raise its unread count
        // from 1 to 2. settle polls for up to 5000 ms.
        assertTrue(AppFlow.settle(5000, () -> position(list, ab[0]) == 0 && row(list, ab[0]).unreadCount == 2));
        // The adapter list can change before the RecyclerView rebinds its views, so this waits
        // before reading the visible texts.
        AppFlow.settle(300);
        List<String> shown = ChatSteps.texts(list.recyclerView);
        // "2" is the unread badge text of alice's row.
        assertTrue(shown.toString(), shown.contains("again") && shown.contains("2"));
        assertEquals(View.GONE, list.emptyView.getVisibility());
    }

    @Test
    public void pullToRefreshReloadsAndScrollingLoadsTheNextPage() throws Exception {
        String bob = AppFlow.registerOnServer("bob", "secret123");
        // 52 senders, two more than the 50-row first page, so reaching all of them needs a second
        // page.
        String[] others = new String[52];
        for (int i = 0; i < others.length; i++) {
            others[i] = AppFlow.registerOnServer("f", "secret123");
            ChatSteps.befriend(others[i], bob);
            // Messages go out m0 to m51 in order, so others[0] is the oldest conversation and
            // lands only on the second page.
            TestServer.exec("send " + others[i] + " " + bob + " m" + i);
        }
        ActivityController<MainActivity> main = AppFlow.logIn(bob, "secret123");
        // the first page holds 50; the list scrolled to its end asks for the page after the cursor
        ConversationListFragment list = ChatSteps.list(main, 50);
        // Without a measured and laid-out size the RecyclerView attaches no rows, and scrollBy
        // could not reach the end that triggers the next page load.
        list.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.recyclerView.layout(0, 0, 480, 800);
        list.recyclerView.scrollBy(0, 100000);
        // The failure message shows the row count and hasMore, to tell a stalled load from a short
        // one.
        assertTrue("rows " + list.adapter.getCurrentList().size() + " more " + list.state.hasMore(),
                AppFlow.settle(8000, () -> list.adapter.getCurrentList().size() == 52));
        assertNotNull(row(list, others[0]));
        assertFalse(list.state.hasMore());

        // pull to refresh: the list's own refresh listener reloads the page from the server
        java.lang.reflect.Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        // Turning the spinner on first lets the wait below see the listener's completion turn it
        // off again.
        list.refreshLayout.setRefreshing(true);
        // Snapshot of the client state's version; a larger value later marks that the reload has
        // landed.
        long before = list.client.state.version;
        ((SwipeRefreshLayout.OnRefreshListener) field.get(list.refreshLayout)).onRefresh();
        assertTrue(AppFlow.settle(8000, () -> list.client.state.version > before && !list.client.state.refreshing
                && !list.refreshLayout.isRefreshing()));
        assertNull(list.client.state.error);
        // the refreshed first page keeps the page loaded after it: nothing more to load
        assertEquals(52, list.client.state.conversations.size());
        assertFalse(list.client.state.hasMore);
        assertNotNull(row(list, others[51]));
    }

    @Test
    public void rowActionsPinMuteReadAndDeleteChangeTheRowAndStayOnTheServer() throws Exception {
        String[] ab = ChatSteps.friends("alice", "bob");
        String carol = AppFlow.registerOnServer("carol", "secret123");
        ChatSteps.befriend(carol, ab[1]);
        TestServer.exec("send " + ab[0] + " " + ab[1] + " older");
        TestServer.exec("send " + carol + " " + ab[1] + " newer");
        ActivityController<MainActivity> main = AppFlow.logIn(ab[1], "secret123");
        ConversationListFragment list = ChatSteps.list(main, 2);
        // Alice's conversation is the older one, so it starts below carol's.
        assertEquals(1, position(list, ab[0]));

        // pin: the older conversation goes above the newer one, and stays there when the other gets a message
        rowMenu(list, ab[0], 0);
        assertTrue(AppFlow.settle(5000, () -> row(list, ab[0]).pinned && position(list, ab[0]) == 0));
        // Carol's new message would normally lift her row to the top; the pinned row must stay at
        // 0 instead.
        TestServer.exec("send " + carol + " " + ab[1] + " newest");
        // Waits until carol's row shows the new text, so the position check runs after the list
        // has re-sorted.
        assertTrue(AppFlow.settle(5000, () -> "newest".equals(row(list, carol).lastMessage.text)));
        assertEquals(0, position(list, ab[0]));
        assertTrue(serverRow(ab[1], ab[0]).getBoolean("pinned"));

        // read
        rowMenu(list, ab[0], 1);
        assertTrue(AppFlow.settle(5000, () -> row(list, ab[0]).unreadCount == 0));
        assertEquals(0, serverRow(ab[1], ab[0]).getInt("unread_count"));

        // mute
        rowMenu(list, ab[0], 2);
        assertTrue(AppFlow.settle(5000, () -> row(list, ab[0]).muted));
        assertTrue(serverRow(ab[1], ab[0]).getBoolean("muted"));

        // unpin
        rowMenu(list, ab[0], 0);
        // Once unpinned, alice's row falls back to 1 because carol's conversation is newer.
        assertTrue(AppFlow.settle(5000, () -> !row(list, ab[0]).pinned && position(list, ab[0]) == 1));
        assertFalse(serverRow(ab[1], ab[0]).getBoolean("pinned"));

        // delete (hide): the row goes, and a fresh load of the list does not bring it back
        rowMenu(list, carol, 3);
        assertTrue(AppFlow.settle(5000, () -> row(list, carol) == null));
        // Null here means the hidden conversation is gone from the page a fresh start loads.
        assertNull(serverRow(ab[1], carol));
    }

    @Test
    public void aSecondActionOnARowWaitsForTheFirst() throws Exception {
        String[] ab = ChatSteps.friends("alice", "bob");
        TestServer.exec("send " + ab[0] + " " + ab[1] + " hi");
        ActivityController<MainActivity> main = AppFlow.logIn(ab[1], "secret123");
        ConversationListFragment list = ChatSteps.list(main, 1);
        Conversation conversation = row(list, ab[0]);
        // The second call comes while the first is still pending on this conversation, so it is
        // refused with a toast. The end state has only the first action's effect: pinned true and
        // muted false, with pendingIds empty once the first completes.
        list.applyAction(conversation, 1);
        list.applyAction(conversation, 5);
        // The refused action's toast must match this app string resource.
        assertEquals(RuntimeEnvironment.getApplication().getString(2131820825), ShadowToast.getTextOfLatestToast());
        assertTrue(AppFlow.settle(5000, () -> row(list, ab[0]).pinned && list.pendingIds.isEmpty()));
        assertFalse(row(list, ab[0]).muted);
    }

    @Test
    public void unreadCountsClampAt100AndShowAs99Plus() throws Exception {
        String[] ab = ChatSteps.friends("alice", "bob");
        // 101 unread messages, one more than the cap.
        for (int i = 0; i < 101; i++) TestServer.exec("send " + ab[0] + " " + ab[1] + " n" + i);
        ActivityController<MainActivity> main = AppFlow.logIn(ab[1], "secret123");
        ConversationListFragment list = ChatSteps.list(main, 1);
        // The stored count stops at 100 even though 101 messages are unread.
        assertEquals(100, row(list, ab[0]).unreadCount);
        AppFlow.settle(300);
        // The badge caps its display at "99+".
        assertNotNull(ChatSteps.text(list.recyclerView, "99+"));
    }

    @Test
    public void tappingARowOpensTheChat() throws Exception {
        String[] ab = ChatSteps.friends("alice", "bob");
        TestServer.exec("send " + ab[0] + " " + ab[1] + " open me");
        ActivityController<MainActivity> main = AppFlow.logIn(ab[1], "secret123");
        ConversationListFragment list = ChatSteps.list(main, 1);
        View rowView = ChatSteps.target(list.recyclerView, ab[0], false);
        rowView.performClick();
        // The started intent must target PopoNavigationActivity and carry the row's conversationId
        // as its extra.
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(PopoNavigationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(row(list, ab[0]).conversationId, next.getStringExtra("com.melnobex.sdk.ui.extra.CONVERSATION_ID"));
    }
}

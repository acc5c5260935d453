/*
 * Registers two users on the test server, makes them friends, has them exchange messages and form
 * a group, then logs one in and opens destination 2 of the navigation activity, which hosts
 * SearchFragment. Typing the query into the fragment's input starts the search; the test polls
 * AppFlow.settle until the fragment's results field is set, then checks the first friend, group
 * and message hits. It lays out the results list by hand so its rows exist, clicks the message row
 * and reads the extras of the activity start it records. rowWithText and chatWith are
 * package-visible helpers that other flow tests reuse.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.chat2.ProtocolException;
import app.chat2.SearchResults;
import app.chat2.SyncRequestKey;

import com.melnobex.host.AppFlow;
import com.melnobex.host.MainActivity;
import com.melnobex.host.TestServer;
import com.melnobex.sdk.ui.PopoNavigationActivity;
import com.melnobex.sdk.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Unified search from the app's search screen against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchFlowTest {
    @Test
    public void searchFindsFriendGroupAndMessageAndOpensTheMessage() throws Exception {
        String me = AppFlow.registerOnServer("sam", "secret123");
        String friend = AppFlow.registerOnServer("zebra", "secret123");
        // zebra sends the request and sam accepts it, so the messages in both directions below
        // land in one friend chat.
        TestServer.exec("friend " + friend + " " + me + " hi");
        TestServer.exec("accept " + me);
        TestServer.exec("send " + friend + " " + me + " hello zebra world");
        TestServer.exec("send " + me + " " + friend + " see you");
        // The group's name contains the query, so the groups list gets a hit alongside the friend
        // and the message.
        TestServer.exec("group " + me + " " + friend + " zebra club");
        ActivityController<MainActivity> main = AppFlow.logIn(me, "secret123");
        Intent intent = PopoNavigationActivity.intentForDestination(main.get(), 2);
        PopoNavigationActivity nav = Robolectric.buildActivity(PopoNavigationActivity.class, intent).setup().get();
        // The fragment in the root container is cast to SearchFragment, so destination 2 has to
        // host it or the cast throws.
        SearchFragment search = (SearchFragment) nav.getSupportFragmentManager().findFragmentById(R.id.popo_navigation_root);
        search.queryInput.setText("zebra");
        // Setting the text alone starts the search; results stays null until the session answers,
        // and the wait gives up after 10 s.
        assertTrue(AppFlow.settle(10000, () -> search.results != null));
        SearchResults r = search.results;
        // Only the first hit of each list is checked; the friend hit's subtitle is the value
        // registerOnServer returned for zebra.
        assertEquals(friend, ((SyncRequestKey) r.friends.get(0)).subtitle);
        assertEquals("zebra club", ((SyncRequestKey) r.groups.get(0)).name);
        SyncRequestKey hit = (SyncRequestKey) r.messages.get(0);
        assertEquals("hello zebra world", hit.subtitle);
        // A query is 1 to 80 code points.
        assertThrows(ProtocolException.class, () -> search.session.search(" ", null));
        assertThrows(ProtocolException.class, () -> search.session.search("a".repeat(81), null));
        // The message row opens its chat at the message.
        search.resultsList.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        // The RecyclerView creates its rows only once it is measured and laid out; 1080 by 4000 px
        // gives them room to bind.
        search.resultsList.layout(0, 0, 1080, 4000);
        assertNotNull("the chat's hit shows its last message", rowWithText(search.resultsList, "会话 · see you"));
        View row = rowWithText(search.resultsList, "hello zebra world");
        assertNotNull(row);
        row.performClick();
        // Robolectric does not launch the chat screen; it records the intent, which the test takes
        // here and inspects.
        Intent chat = shadowOf(nav).getNextStartedActivity();
        assertEquals(hit.conversationId, chat.getStringExtra("com.melnobex.sdk.ui.extra.CONVERSATION_ID"));
        assertEquals(hit.jid, chat.getStringExtra("com.melnobex.sdk.ui.extra.MESSAGE_ID"));
    }

    /** The id of my friend chat with a user (the stand-in's "friend_" + base64url of the peer's user id). */
    static String chatWith(String peerUserId) {
        // For a peer id "ab" the UTF-8 bytes encode to "YWI", giving "friend_YWI"; withoutPadding
        // drops the "=" that plain base64 would append.
        return "friend_" + java.util.Base64.getUrlEncoder().withoutPadding()
                .encodeToString(peerUserId.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** The clickable row that shows the text (a list row holding a TextView with it). */
    static View rowWithText(View v, String text) {
        // A TextView matches on a substring of its text, and the first match in child order wins.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = rowWithText(g.getChildAt(i), text);
                // On the way back up, every ancestor with a click listener replaces the match, so
                // the result is the outermost listening view on the path, and the TextView itself
                // only when nothing above it listens.
                if (found != null) return v.hasOnClickListeners() ? v : found;
            }
        }
        // Null when no TextView in this subtree contains the text.
        return null;
    }
}

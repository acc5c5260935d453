/*
 * Drives the contacts area as a user would: each test registers users through AppFlow, and
 * arranges friendships and requests with console commands on the test server. It logs one user in
 * and works the screens through a Screens wrapper, by view id name or by shown text. Every outcome
 * is checked twice, once on screen (texts collected in layout order, toasts, dialogs) and once on
 * the server, either through API lookups read as raw JSON strings or by reading the server's
 * report store via reflection. Live updates are tested by changing data on the server while a
 * screen stays open and waiting for the screen to follow.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnobex.host.AppFlow;
import com.melnobex.host.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The contacts area from the app's start, as a user does it, against the server stand-in: the contacts tab, adding a
 * friend by username, answering requests, the profile page's actions and live updates.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {
    /**
     * One password serves every registration and every login in these tests.
     */
    private static final String PW = "secret123";

    /** from sends to a friend request, which to accepts (both act through the server's console). */
    private static void befriend(String from, String to) throws Exception {
        // The request must exist before accept runs, since accept answers a pending request to the
        // given user.
        TestServer.exec("friend " + from + " " + to);
        TestServer.exec("accept " + to);
    }

    /** Every text under the view with this id name, in layout order. */
    private static List<String> texts(Screens s, String id) {
        List<String> out = new ArrayList<>();
        // When no view has this id, find returns null and collect adds nothing, so the result is
        // an empty list rather than an error.
        collect(s.find(id), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Hidden subtrees are skipped, so texts collapsed off screen never count as shown.
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out, so the offsets between entries count only views with visible
        // text.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * Every test starts from the contacts tab of a freshly logged-in main screen.
     */
    private static Screens contacts(String user) throws Exception {
        Screens s = new Screens(AppFlow.logIn(user, PW));
        s.tap("tab_contacts");
        return s;
    }

    @Test
    public void contactsTabListsFriendsByInitialWithTheNewFriendsBadge() throws Exception {
        String me = AppFlow.registerOnServer("amy", PW);
        String zed = AppFlow.registerOnServer("zed", PW);
        String bob = AppFlow.registerOnServer("bob", PW);
        befriend(zed, me);
        befriend(bob, me);
        // dan's request is never accepted, so it stays as the single pending request behind the
        // badge.
        TestServer.exec("friend " + AppFlow.registerOnServer("dan", PW) + " " + me);
        Screens s = contacts(me);
        assertTrue(s.awaitShown(5000, zed));
        List<String> rows = texts(s, "contacts_list");
        int b = rows.indexOf(bob);
        int z = rows.indexOf(zed);
        // b greater than 0 proves that bob was found and is not the first entry, and z greater
        // than b puts zed's group after bob's.
        assertTrue(rows.toString(), b > 0 && z > b);
        // The section letter sits two texts before the first name under it, so rows.get(b - 2) is
        // bob's group header.
        assertEquals("B", rows.get(b - 2));
        assertEquals("Z", rows.get(z - 2));
        // The badge is expected as the plain text 1, for dan's one pending request.
        assertTrue("one pending request on the new-friends row: " + rows, rows.contains("1"));
        // The side index holds only letters that have friends: dan is not a friend, so no D
        // appears.
        assertEquals(List.of("B", "Z"), texts(s, "contacts_index"));
    }

    @Test
    public void addFriendByUsernameSendsTheRequestWithItsMessage() throws Exception {
        String me = AppFlow.registerOnServer("amy", PW);
        String bob = AppFlow.registerOnServer("bob", PW);
        Screens s = contacts(me);
        s.tap("新的朋友");
        s.tap("添加好友");
        s.type("username_input", bob);
        s.tap("submit_username");
        s.tap("user_profile_add_button");
        // 300 characters are typed to show that the field keeps no more than 255.
        s.type("user_verify_input", "x".repeat(300));
        assertEquals("the message holds at most 255", 255, s.text("user_verify_input").length());
        s.type("user_verify_input", "hello from amy");
        s.tap("user_verify_submit");
        // Submitting the request returns to the profile page, whose header is awaited.
        assertTrue("back on the profile", s.awaitShown(5000, "user_profile_header"));
        String notices = TestServer.exec("api " + bob + " GET /app/sdk/notices");
        // The notice is matched as raw JSON text: bob must hold a pending request that carries
        // amy's message.
        assertTrue(notices, notices.contains("\"message\":\"hello from amy\"") && notices.contains("\"status\":\"pending\""));
    }

    @Test
    public void requestsAreAcceptedFromTheListAndRejectedFromTheDetail() throws Exception {
        String me = AppFlow.registerOnServer("amy", PW);
        String bob = AppFlow.registerOnServer("bob", PW);
        String cat = AppFlow.registerOnServer("cat", PW);
        // bob's request exists before the screen opens, while cat's is sent afterwards, to test
        // that a request also appears while the list is open.
        TestServer.exec("friend " + bob + " " + me + " hi from bob");
        Screens s = contacts(me);
        s.tap("新的朋友");
        assertTrue(s.awaitShown(5000, "hi from bob"));
        TestServer.exec("friend " + cat + " " + me + " hi from cat");
        assertTrue("a new request shows live", s.awaitShown(5000, "hi from cat"));
        List<String> rows = texts(s, "recycler_list");
        // The newer request, cat's, must be listed above bob's.
        assertTrue(rows.toString(), rows.indexOf(cat) < rows.indexOf(bob));
        // With cat's row on top, this accept goes to cat, which the friend status check on the
        // next line confirms.
        s.tap("同意");
        assertTrue("accepted on the row", s.awaitShown(5000, "已同意"));
        assertTrue(lookup(me, cat).contains("\"status\":\"friend\""));
        // Tapping bob's request message opens that request's detail page, where it is rejected.
        s.tap("hi from bob");
        s.tap("拒绝");
        assertTrue(s.await(5000, () -> s.find("notice_source") != null && s.text("notice_source").contains("已拒绝")));
        assertTrue(lookup(me, bob).contains("\"status\":\"stranger\""));
        // The first back shows the request list with the rejected mark, and the second returns to
        // contacts, where only the accepted cat appears.
        s.back();
        assertTrue(s.awaitShown(5000, "已拒绝"));
        s.back();
        assertTrue("the accepted friend is in contacts", s.awaitShown(5000, cat));
    }

    @Test
    public void profileAndRemarkChangesShowLive() throws Exception {
        String me = AppFlow.registerOnServer("amy", PW);
        String bob = AppFlow.registerOnServer("bob", PW);
        befriend(bob, me);
        Screens s = contacts(me);
        assertTrue(s.awaitShown(5000, bob));
        // bob changes his nickname through the API while amy's contacts list stays open.
        TestServer.exec("api " + bob + " POST /app/sdk/users/me {\"nickname\":\"Robert\"}");
        assertTrue("the new nickname shows", s.awaitShown(5000, "Robert"));
        // Renaming moves bob into the R group, and since he is the only friend, the index shrinks
        // to just R.
        assertTrue("under the new name's letter", s.await(5000, () -> {
            List<String> rows = texts(s, "contacts_list");
            return "R".equals(rows.get(rows.indexOf("Robert") - 2)) && texts(s, "contacts_index").equals(List.of("R"));
        }));
        // (?s) lets .* span line breaks, and the greedy prefix keeps the last user_id in the
        // reply; for {"user":{"user_id":"u7"}} the result is u7.
        String bobId = lookup(me, bob).replaceAll("(?s).*\"user_id\":\"([^\"]+)\".*", "$1");
        // The remark is set through amy's API rather than the UI, to show that a change made on
        // another device reaches the open list.
        TestServer.exec("api " + me + " POST /app/sdk/friends/remark {\"user_id\":\"" + bobId + "\",\"remark\":\"Bobo\"}");
        assertTrue("a remark set elsewhere shows", s.awaitShown(5000, "Bobo"));
        s.tap("Bobo");
        assertTrue(s.await(5000, () -> s.find("user_profile_name") != null && "Bobo".equals(s.text("user_profile_name"))));
        // An empty remark clears it, so the open profile falls back to the nickname Robert.
        TestServer.exec("api " + me + " POST /app/sdk/friends/remark {\"user_id\":\"" + bobId + "\",\"remark\":\"\"}");
        assertTrue("the open profile follows", s.await(5000, () -> "Robert".equals(s.text("user_profile_name"))));
    }

    @Test
    public void usernameSearchChecksTheNameAndTellsAnUnknownUser() throws Exception {
        String me = AppFlow.registerOnServer("amy", PW);
        Screens s = contacts(me);
        s.tap("新的朋友");
        s.tap("添加好友");
        // The status text is read before any input, so later changes can be told apart from this
        // hint.
        String hint = s.text("username_status");
        s.type("username_input", " bob");
        s.tap("submit_username");
        String invalid = s.text("username_status");
        // A leading space is refused on the spot: the status text changes and the input page stays
        // open.
        assertTrue("a name with outer spaces is refused here", !invalid.equals(hint) && s.find("username_input") != null);
        // The nanoTime suffix gives a name that no registered user has.
        s.type("username_input", "nosuch" + System.nanoTime());
        s.tap("submit_username");
        assertTrue("an unknown user is told", s.await(5000,
                () -> !s.text("username_status").equals(hint) && !s.text("username_status").equals(invalid)));
        // No profile page opens for an unknown name.
        assertTrue(s.find("user_profile_header") == null);
    }

    @Test
    public void profileFromTheChatSendsAndPinsAndMutesTheChat() throws Exception {
        String me = AppFlow.registerOnServer("amy", PW);
        String bob = AppFlow.registerOnServer("bob", PW);
        befriend(bob, me);
        TestServer.exec("send " + bob + " " + me + " hello there");
        Screens s = contacts(me);
        s.tap(bob);
        s.tap("user_profile_message_button");
        assertTrue("the chat opens", s.awaitShown(5000, "hello there"));
        // The profile switches are tapped next, so tapping the text B must bring up bob's profile
        // from the chat.
        s.tap("B");
        s.tap("user_profile_post_switch");
        s.tap("user_profile_invite_switch");
        // Both switches are checked together: the server must report the chat as pinned and muted.
        assertTrue("pinned and muted on the server", s.await(5000, () -> {
            try {
                String profile = lookup(me, bob);
                return profile.contains("\"pinned\":true") && profile.contains("\"muted\":true");
            } catch (Exception e) {
                // Lookup failures are rethrown unchecked because the lambda cannot throw checked
                // exceptions.
                throw new AssertionError(e);
            }
        }));
    }

    /** The signed-in server view of other as user sees it (GET /app/sdk/users/lookup). */
    private static String lookup(String user, String other) throws Exception {
        // The reply is returned as raw text, so callers match JSON fragments in it.
        return TestServer.exec("api " + user + " GET /app/sdk/users/lookup?username=" + other);
    }

    /** Taps the positive button of the confirmation dialog on top. */
    private static void confirm(Screens s) {
        // The condition is never true, so this spends the full 200 ms wait, letting the dialog
        // appear before the latest dialog is read.
        s.await(200, () -> false);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void profileSetsTheRemarkBlocksReportsAndDeletesTheFriend() throws Exception {
        String me = AppFlow.registerOnServer("amy", PW);
        String bob = AppFlow.registerOnServer("bob", PW);
        befriend(bob, me);
        Screens s = contacts(me);
        s.tap(bob);
        s.tap("设置备注");
        s.type("popo_text_edit_input", "Bobby");
        s.tap("完成");
        assertTrue("the remark names the friend on the profile",
                s.await(5000, () -> s.find("user_profile_name") != null && "Bobby".equals(s.text("user_profile_name"))));
        // The lookup text is used as the failure message, so a failed check shows the server's
        // whole reply.
        assertTrue(lookup(me, bob), lookup(me, bob).contains("\"remark\":\"Bobby\""));
        s.back();
        assertTrue("the remark names the friend in contacts", s.awaitShown(5000, "Bobby"));
        s.tap("Bobby");

        // Blocking asks for confirmation first, and the server check only passes after the
        // positive button is pressed.
        s.tap("user_profile_block_switch");
        confirm(s);
        assertTrue("blocked on the server", s.await(5000, () -> {
            try {
                return lookup(me, bob).contains("\"blocked\":true");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));

        s.tap("user_profile_report");
        // The report option is picked by the text of a string resource read from the top activity.
        s.tap(s.top().getString(2131821182));
        Object store = TestServer.start().getClass().getField("store").get(TestServer.start());
        // The server's report store is read through reflection, as a map from report key to
        // report.
        java.util.Map<?, ?> reports = (java.util.Map<?, ?>) store.getClass().getField("reports").get(store);
        // bob's lookup of amy yields amy's own user id.
        String myId = lookup(bob, me).replaceAll("(?s).*\"user_id\":\"([^\"]+)\".*", "$1");
        assertTrue("a report of the user reached the server", s.await(5000,
                () -> reports.keySet().stream().anyMatch(k -> k.toString().startsWith(myId + "|"))));

        s.tap("user_profile_remove");
        confirm(s);
        assertTrue("no longer friends on the server", s.await(5000, () -> {
            try {
                return lookup(me, bob).contains("\"status\":\"stranger\"");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
        // After the deletion, the open profile shows a toast and drops its remove button.
        assertTrue("the open profile tells it and stops being a friend's", s.await(5000,
                () -> "已删除好友".equals(ShadowToast.getTextOfLatestToast()) && s.find("user_profile_remove") == null));
    }
}

package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnobex.host.AppFlow;
import com.melnobex.host.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
    private static final String PW = "secret123";

    /** from sends to a friend request, which to accepts (both act through the server's console). */
    private static void befriend(String from, String to) throws Exception {
        TestServer.exec("friend " + from + " " + to);
        TestServer.exec("accept " + to);
    }

    /** Every text under the view with this id name, in layout order. */
    private static List<String> texts(Screens s, String id) {
        List<String> out = new ArrayList<>();
        collect(s.find(id), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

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
        TestServer.exec("friend " + AppFlow.registerOnServer("dan", PW) + " " + me);
        Screens s = contacts(me);
        assertTrue(s.awaitShown(5000, zed));
        List<String> rows = texts(s, "contacts_list");
        int b = rows.indexOf(bob);
        int z = rows.indexOf(zed);
        assertTrue(rows.toString(), b > 0 && z > b);
        assertEquals("B", rows.get(b - 2));
        assertEquals("Z", rows.get(z - 2));
        assertTrue("one pending request on the new-friends row: " + rows, rows.contains("1"));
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
        s.type("user_verify_input", "hello from amy");
        s.tap("user_verify_submit");
        assertTrue("back on the profile", s.awaitShown(5000, "user_profile_header"));
        String notices = TestServer.exec("api " + bob + " GET /app/sdk/notices");
        assertTrue(notices, notices.contains("\"message\":\"hello from amy\"") && notices.contains("\"status\":\"pending\""));
    }
}

/*
 * Sets up friendships only, with no group, then opens the navigation activity on the group list
 * and drives its header action twice. The first tap opens the friend picker and the second creates
 * the group. AppFlow.follow yields the activity started next, which replaces g.chat so GroupSteps
 * reads the new group's title.
 */
package app.ui;

import android.content.Intent;

import com.melnobex.host.AppFlow;
import com.melnobex.host.TestServer;
import com.melnobex.sdk.ui.PopoNavigationActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RobolectricTestRunner;

/** Creating a group from the group list's header: pick two friends, create; the new group's chat opens. */
@RunWith(RobolectricTestRunner.class)
public class GroupCreateTest {
    @Test
    public void createFromPickedFriendsOpensTheChat() throws Exception {
        GroupSteps g = new GroupSteps().friends().logIn();
        // Destination 5 is given to PopoNavigationActivity; the controller is stored in g.chat so
        // the GroupSteps helpers act on this page.
        Intent list = PopoNavigationActivity.intentForDestination(RuntimeEnvironment.getApplication(), 5);
        g.chat = Robolectric.buildActivity(PopoNavigationActivity.class, list).setup();
        // Not asserted; this only waits up to 2 seconds for the header action to appear.
        AppFlow.settle(2000, () -> GroupSteps.last(g.chat.get().getWindow().getDecorView(), GroupSteps.id("headerActionText")) != null);
        GroupSteps.click(g.chat.get(), "headerActionText");
        assertTrue(AppFlow.settle(5000, () -> GroupSteps.withText(g.chat.get().getWindow().getDecorView(), g.cat) != null));
        GroupSteps.tapText(g.chat.get(), g.ann);
        GroupSteps.tapText(g.chat.get(), g.cat);
        GroupSteps.click(g.chat.get(), "headerActionText");
        // the new group's chat opens in its own page
        Object[] next = new Object[1];
        assertTrue(AppFlow.settle(8000, () -> {
            try {
                // follow can throw ClassNotFoundException, which a lambda cannot throw, so it is
                // rethrown as an AssertionError to fail the test.
                return (next[0] = AppFlow.follow(g.chat.get())) != null;
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }));
        g.chat = cast(next[0]);
        // The (3) suffix counts the owner plus the two picked friends.
        assertTrue(AppFlow.settle(5000, () -> g.title() != null && g.title().endsWith("(3)")));
        JSONObject groups = new JSONObject(TestServer.exec("api " + g.ann + " GET /app/sdk/groups"));
        // ann belongs to exactly one group, so the single create step made exactly one group.
        assertEquals(1, groups.getJSONArray("items").length());
    }

    /**
     * Unchecked cast that lets an Object result be assigned to a typed field such as g.chat.
     */
    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) {
        return (T) o;
    }
}

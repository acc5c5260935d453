/*
 * Creates a group of three through GroupSteps and logs in the owner. The test then drives the main
 * activity's contacts tab to the groups row. Each tap that starts an activity is followed with
 * AppFlow.follow, so later lookups search the new page's views.
 */
package app.ui;

import com.melnobex.host.AppFlow;
import com.melnobex.sdk.ui.PopoNavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** My groups: the contacts tab's groups row lists the user's groups; a tap opens the group's chat. */
@RunWith(RobolectricTestRunner.class)
public class GroupListTest {
    @Test
    public void groupsRowListsGroupsAndOpensOne() throws Exception {
        GroupSteps g = new GroupSteps().friends().group().logIn();
        // The tab may not exist right after login, so the test waits for it before clicking.
        assertTrue(AppFlow.settle(5000, () -> GroupSteps.last(g.main.get().getWindow().getDecorView(),
                GroupSteps.id("tab_contacts")) != null));
        GroupSteps.click(g.main.get(), "tab_contacts");
        assertTrue(AppFlow.settle(5000, () -> GroupSteps.withText(g.main.get().getWindow().getDecorView(), "群聊") != null));
        GroupSteps.tapText(g.main.get(), "群聊");
        // The groups row starts a new activity, and g.chat is replaced so the next lookups search
        // that page.
        g.chat = cast(AppFlow.follow(g.main.get()));
        // The row's text is the three member names, owner first, joined with 、.
        String name = g.owner + "、" + g.ann + "、" + g.cat;
        assertTrue(AppFlow.settle(5000, () -> GroupSteps.withText(g.chat.get().getWindow().getDecorView(), name) != null));
        GroupSteps.tapText(g.chat.get(), name);
        // Tapping the group starts one more activity, the group's chat; a null here means nothing
        // was started.
        assertNotNull(AppFlow.follow(g.chat.get()));
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) {
        return (T) o;
    }
}

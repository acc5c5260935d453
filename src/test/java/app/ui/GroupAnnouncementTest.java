/*
 * Has an admin post an announcement through server API calls before any UI is shown, and checks
 * that the owner starts with it unread. The test then opens the group's info page and the
 * announcement page. Finally it polls the server until the unread flag is cleared.
 */
package app.ui;

import com.melnobex.host.AppFlow;
import com.melnobex.host.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** Reading the announcement an admin posted: the announcement page shows it and marks it read on the server. */
@RunWith(RobolectricTestRunner.class)
public class GroupAnnouncementTest {
    @Test
    public void openingTheAnnouncementMarksItRead() throws Exception {
        GroupSteps g = new GroupSteps().friends().group();
        // Promotes ann to admin with an empty demote list, so that she may post the announcement
        // below.
        TestServer.exec("api " + g.owner + " POST /app/sdk/groups/admins " + new JSONObject().put("group_id", g.groupId)
                .put("promote_ids", new JSONArray().put(GroupSteps.userId(g.ann))).put("demote_ids", new JSONArray()));
        TestServer.exec("api " + g.ann + " POST /app/sdk/groups/announcement "
                + new JSONObject().put("group_id", g.groupId).put("announcement", "Bring water"));
        // Holds before the UI runs, so the later change of this flag can only come from opening
        // the page.
        assertTrue(g.detailAs(g.owner).getJSONObject("membership").getBoolean("announcement_unread"));
        g.logIn().openChat();
        g.openInfo();
        GroupSteps.click(g.chat.get(), "group_info_actions");
        assertTrue(AppFlow.settle(5000, () -> GroupSteps.withText(g.chat.get().getWindow().getDecorView(), "Bring water") != null));
        // Polls the server, since the page marks the announcement read after it opens.
        assertTrue(GroupSteps.until(8000, () -> !g.detailAs(g.owner).getJSONObject("membership").getBoolean("announcement_unread")));
    }
}

package app.ui;

import com.melnobex.host.AppFlow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Group management: the owner makes a member an admin through the admins picker; the member sees their new role. */
@RunWith(RobolectricTestRunner.class)
public class GroupAdminsTest {
    @Test
    public void ownerMakesAMemberAdmin() throws Exception {
        GroupSteps g = new GroupSteps().friends().group().logIn().openChat();
        g.openInfo();
        GroupSteps.click(g.chat.get(), "group_info_exit_row");
        assertTrue(AppFlow.settle(5000, () -> GroupSteps.last(g.chat.get().getWindow().getDecorView(),
                GroupSteps.id("group_members_row")) != null));
        GroupSteps.click(g.chat.get(), "group_members_row");
        assertTrue(AppFlow.settle(5000, () -> GroupSteps.withText(g.chat.get().getWindow().getDecorView(), g.ann) != null));
        GroupSteps.tapText(g.chat.get(), g.ann);
        GroupSteps.click(g.chat.get(), "headerActionText");
        assertTrue(GroupSteps.until(8000, () -> "admin".equals(g.detailAs(g.ann).getJSONObject("membership").getString("role"))));
    }
}

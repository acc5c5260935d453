package app.ui;

import android.content.DialogInterface;

import com.melnobex.host.AppFlow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Group management: the owner makes a member an admin through the admins picker, then takes the role back (unpicked,
 * confirmed); the member and the others see each change.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupAdminsTest {
    @Test
    public void ownerPromotesThenDemotesAnAdmin() throws Exception {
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

        // the picker closed on saving; the admins row opens it again with ann picked: unpick her and confirm
        assertTrue(AppFlow.settle(10000, () -> GroupSteps.last(g.chat.get().getWindow().getDecorView(),
                GroupSteps.id("group_members_row")) != null));
        GroupSteps.click(g.chat.get(), "group_members_row");
        assertTrue(AppFlow.settle(5000, () -> GroupSteps.withText(g.chat.get().getWindow().getDecorView(), g.ann) != null));
        GroupSteps.tapText(g.chat.get(), g.ann);
        GroupSteps.click(g.chat.get(), "headerActionText");
        GroupSteps.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(GroupSteps.until(8000, () -> "member".equals(g.detailAs(g.ann).getJSONObject("membership").getString("role"))));
        // cat sees no admin left among the members
        assertTrue(!g.detailAs(g.cat).getJSONObject("members_preview").toString().contains("\"role\":\"admin\""));
    }
}

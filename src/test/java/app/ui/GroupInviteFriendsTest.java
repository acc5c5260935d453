package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import com.melnobex.host.AppFlow;
import com.melnobex.host.TestServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Members: a plain member of a group that needs join approval may not add a friend directly; the member grid's add
 * cell sends an invitation instead, which the friend receives, and the group stays as it was.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupInviteFriendsTest {
    @Test
    public void aMemberInvitesAFriendWhenJoiningNeedsApproval() throws Exception {
        GroupSteps g = new GroupSteps().friends().groupByAnn();
        TestServer.exec("api " + g.ann + " POST /app/sdk/groups/join-approval "
                + new JSONObject().put("group_id", g.groupId).put("required", true));
        String dan = AppFlow.registerOnServer("gdan", GroupSteps.PASSWORD);
        TestServer.exec("friend " + dan + " " + g.owner);
        TestServer.exec("accept " + g.owner);
        g.logIn().openChat();
        GroupInfoFragment info = g.openInfo();
        assertTrue(!info.currentGroupInfo().canAddMember && info.currentGroupInfo().canShareGroup);
        RecyclerView grid = (RecyclerView) GroupSteps.last(g.chat.get().getWindow().getDecorView(), GroupSteps.id("group_info_members"));
        // 3 members and the add cell (no remove cell for a plain member)
        assertEquals(4, grid.getChildCount());
        grid.getChildAt(3).performClick();
        assertTrue(AppFlow.settle(8000, () -> GroupSteps.withText(g.chat.get().getWindow().getDecorView(), dan) != null));
        GroupSteps.tapText(g.chat.get(), dan);
        AppFlow.settle(3000, () -> GroupSteps.last(g.chat.get().getWindow().getDecorView(), GroupSteps.id("headerActionText")) != null);
        GroupSteps.click(g.chat.get(), "headerActionText");
        assertTrue(GroupSteps.until(10000, () -> TestServer.exec("api " + dan + " GET /app/sdk/notices").contains("group_invitation")));
        assertEquals(3, g.detailAs(g.ann).getJSONObject("group").getInt("member_count"));
        // the reply's count is shown and the page closes, back to the group info
        assertTrue(AppFlow.settle(8000, () -> GroupSteps.top(g.chat.get(), GroupMemberFragment.class) == null));
        assertEquals("已发送 1 条邀请", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Builds a three-member group with GroupSteps, then makes a new user a friend of the owner only,
 * so that user is outside the group. The test adds that user through the info page's member grid
 * and the friend picker. It then checks the member count on the server and the toast.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import com.melnobex.host.AppFlow;
import com.melnobex.host.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** Members: the grid's add cell opens the friend picker; picking a friend who isn't in the group adds them. */
@RunWith(RobolectricTestRunner.class)
public class GroupAddMemberTest {
    @Test
    public void addAFriendFromTheMemberGrid() throws Exception {
        GroupSteps g = new GroupSteps().friends().group();
        String dan = com.melnobex.host.AppFlow.registerOnServer("gdan", GroupSteps.PASSWORD);
        TestServer.exec("friend " + dan + " " + g.owner);
        TestServer.exec("accept " + g.owner);
        g.logIn().openChat();
        g.openInfo();
        RecyclerView grid = (RecyclerView) GroupSteps.last(g.chat.get().getWindow().getDecorView(), GroupSteps.id("group_info_members"));
        // The first three grid cells are the members, so the cell at index 3 is the add cell that
        // opens the friend picker.
        grid.getChildAt(3).performClick();
        assertTrue(AppFlow.settle(5000, () -> GroupSteps.withText(g.chat.get().getWindow().getDecorView(), dan) != null));
        GroupSteps.tapText(g.chat.get(), dan);
        // The result is not asserted; this only waits up to 3 seconds for the picker's header
        // action.
        AppFlow.settle(3000, () -> GroupSteps.last(g.chat.get().getWindow().getDecorView(), GroupSteps.id("headerActionText")) != null);
        GroupSteps.click(g.chat.get(), "headerActionText");
        // Four members means the three original members plus dan.
        assertTrue(GroupSteps.until(8000, () -> g.detailAs(g.owner).getJSONObject("group").getInt("member_count") == 4));
        assertTrue(AppFlow.settle(5000, () -> "已添加 1 人".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
    }
}

package app.ui;

import android.content.DialogInterface;

import androidx.recyclerview.widget.RecyclerView;

import com.melnobex.host.AppFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Members: removing one from the info page's member grid (the remove cell, the picker, the confirm dialog). */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersTest {
    @Test
    public void removeAMemberFromTheMemberGrid() throws Exception {
        GroupSteps g = new GroupSteps().friends().group().logIn().openChat();
        g.openInfo();
        RecyclerView grid = (RecyclerView) GroupSteps.last(g.chat.get().getWindow().getDecorView(), GroupSteps.id("group_info_members"));
        // 3 members, the add cell, the remove cell
        assertEquals(5, grid.getChildCount());
        grid.getChildAt(4).performClick();
        AppFlow.settle(1500, () -> GroupSteps.withText(g.chat.get().getWindow().getDecorView(), g.cat) != null);
        GroupSteps.tapText(g.chat.get(), g.cat);
        GroupSteps.click(g.chat.get(), "headerActionText");
        AppFlow.settle(300);
        GroupSteps.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(GroupSteps.until(8000, () -> g.detailAs(g.ann).getJSONObject("group").getInt("member_count") == 2));
        // the page shows the group without them
        assertTrue(AppFlow.settle(5000, () -> g.title().contains("2")));
    }
}

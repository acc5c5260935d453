package app.ui;

import com.melnobex.host.AppFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** Editing the group's name, announcement and my remark from the group info rows; the other members see the first two. */
@RunWith(RobolectricTestRunner.class)
public class GroupEditTest {
    @Test
    public void renameAndAnnounceReachTheOtherMembers() throws Exception {
        GroupSteps g = new GroupSteps().friends().group().logIn().openChat();
        g.openInfo();
        GroupSteps.click(g.chat.get(), "group_info_admin_row");
        g.typeAndSave("popo_text_edit_input", "Weekend hikers");
        assertTrue(GroupSteps.until(8000, () -> "Weekend hikers".equals(g.detailAs(g.ann).getJSONObject("group").getString("name"))));
        // saving closes the editor: the info page shows again, with the new name
        assertTrue(AppFlow.settle(3000, () -> "Weekend hikers".equals(GroupSteps.text(g.chat.get(), "group_info_name"))));
        GroupSteps.click(g.chat.get(), "group_info_actions");
        // the announcement page offers its edit action once it has loaded
        assertTrue(AppFlow.settle(8000, () -> GroupSteps.top(g.chat.get(), GroupInfoFragment2.class) != null
                && GroupSteps.last(g.chat.get().getWindow().getDecorView(), GroupSteps.id("headerActionText")) != null));
        AppFlow.settle(500);
        GroupSteps.click(g.chat.get(), "headerActionText");
        g.typeAndSave("popo_text_edit_input", "Meet at nine");
        assertTrue(GroupSteps.until(8000, () -> "Meet at nine".equals(g.detailAs(g.cat).getJSONObject("group").optString("announcement"))));
        // back from the announcement page to the info page; my remark for the group, from the name row: only I see it
        assertTrue(AppFlow.settle(5000, () -> GroupSteps.top(g.chat.get(), GroupEditFragment.class) == null));
        g.chat.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(AppFlow.settle(5000, () -> GroupSteps.last(g.chat.get().getWindow().getDecorView(), GroupSteps.id("group_info_name_row")) != null));
        GroupSteps.click(g.chat.get(), "group_info_name_row");
        g.typeAndSave("popo_text_edit_input", "Hiking crew");
        assertTrue(GroupSteps.until(8000, () -> "Hiking crew".equals(g.detailAs(g.owner).getJSONObject("membership").getString("remark"))));
        assertTrue(g.detailAs(g.ann).getJSONObject("membership").getString("remark").isEmpty());
    }
}

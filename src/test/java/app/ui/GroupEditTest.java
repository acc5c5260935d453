package app.ui;

import com.melnobex.host.AppFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** Editing the group's name and announcement from the group info rows; the other members see the change. */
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
        AppFlow.settle(500);
        GroupSteps.click(g.chat.get(), "headerActionText");
        g.typeAndSave("popo_text_edit_input", "Meet at nine");
        assertTrue(GroupSteps.until(8000, () -> "Meet at nine".equals(g.detailAs(g.cat).getJSONObject("group").optString("announcement"))));
    }
}

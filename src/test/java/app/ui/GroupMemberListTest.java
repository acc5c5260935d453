package app.ui;

import android.widget.EditText;

import com.melnobex.host.AppFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Members: a group larger than the info page's grid shows "more members": the full list, searchable. */
@RunWith(RobolectricTestRunner.class)
public class GroupMemberListTest {
    @Test
    public void fullMemberListWithSearch() throws Exception {
        GroupSteps g = new GroupSteps().friends().group();
        List<String> more = g.moreMembers(12);
        g.logIn().openChat();
        g.openInfo();
        assertTrue(AppFlow.settle(3000, () -> GroupSteps.last(g.chat.get().getWindow().getDecorView(), GroupSteps.id("group_info_invite")) != null));
        GroupSteps.click(g.chat.get(), "group_info_invite");
        String last = more.get(more.size() - 1);
        assertTrue(AppFlow.settle(5000, () -> GroupSteps.withText(g.chat.get().getWindow().getDecorView(), g.cat) != null));
        ((EditText) GroupSteps.last(g.chat.get().getWindow().getDecorView(), GroupSteps.id("member_list_search"))).setText(last);
        // the search runs after a pause in typing and shows only the match
        assertTrue(AppFlow.settle(5000, () -> GroupSteps.withText(g.chat.get().getWindow().getDecorView(), g.cat) == null
                && GroupSteps.withText(g.chat.get().getWindow().getDecorView(), last) != null));
    }
}

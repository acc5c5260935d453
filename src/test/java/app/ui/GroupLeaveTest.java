package app.ui;

import android.content.DialogInterface;

import com.melnobex.host.AppFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** Leaving a group from its info page (a member) and dissolving it (the owner); the others see it. */
@RunWith(RobolectricTestRunner.class)
public class GroupLeaveTest {
    @Test
    public void memberLeavesThenOwnerDissolves() throws Exception {
        GroupSteps g = new GroupSteps().friends().groupByAnn().logIn().openChat();
        g.openInfo();
        GroupSteps.click(g.chat.get(), "group_info_leave");
        GroupSteps.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(GroupSteps.until(8000, () -> g.detailAs(g.ann).getJSONObject("group").getInt("member_count") == 2));
        // the page closes itself and the chat with it (the activity here opened on the chat)
        assertTrue(AppFlow.settle(3000, () -> g.chat.get().isFinishing()));

        // the owner's own group: the same button dissolves it
        g.group().openChat().openInfo();
        GroupSteps.click(g.chat.get(), "group_info_leave");
        GroupSteps.answerDialog(DialogInterface.BUTTON_POSITIVE);
        // ann can't open it any more
        assertTrue(GroupSteps.until(8000, () -> com.melnobex.host.TestServer.exec("api " + g.ann
                + " GET /app/sdk/groups/detail?group_id=" + g.groupId).startsWith("failed")));
        assertTrue(AppFlow.settle(3000, () -> g.chat.get().isFinishing()));
    }
}

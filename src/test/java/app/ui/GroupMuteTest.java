package app.ui;

import com.melnobex.host.AppFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** Group management: the owner mutes a member for 10 minutes, then lifts it; the member sees both on the server. */
@RunWith(RobolectricTestRunner.class)
public class GroupMuteTest {
    @Test
    public void ownerMutesThenUnmutesAMember() throws Exception {
        GroupSteps g = new GroupSteps().friends().group().logIn().openChat();
        g.openInfo();
        GroupSteps.click(g.chat.get(), "group_info_exit_row");
        mute(g, "group_mute_10_minutes");
        assertTrue(GroupSteps.until(8000, () -> g.detailAs(g.ann).getJSONObject("membership").getLong("send_forbidden_until") > 0));
        // the 10 minutes option asks for 600 seconds
        long left = g.detailAs(g.ann).getJSONObject("membership").getLong("send_forbidden_until") - System.currentTimeMillis();
        assertTrue(left > 590_000 && left <= 600_000);
        // saving goes back to the picker, whose row now tells the time left
        assertTrue(AppFlow.settle(3000, () -> GroupSteps.top(g.chat.get(), GroupMemberPickerFragment.class) != null));
        mute(g, "group_mute_unmute");
        assertTrue(GroupSteps.until(8000, () -> g.detailAs(g.ann).getJSONObject("membership").getLong("send_forbidden_until") == 0));
    }

    /** From the picker (the mute row opens it), picking ann opens her mute page; a duration and save. */
    private static void mute(GroupSteps g, String option) {
        if (GroupSteps.top(g.chat.get(), GroupMemberPickerFragment.class) == null) {
            assertTrue(AppFlow.settle(5000, () -> GroupSteps.last(g.chat.get().getWindow().getDecorView(),
                    GroupSteps.id("group_transfer_row")) != null));
            GroupSteps.click(g.chat.get(), "group_transfer_row");
        }
        assertTrue(AppFlow.settle(5000, () -> GroupSteps.withText(g.chat.get().getWindow().getDecorView(), g.ann) != null));
        GroupSteps.tapText(g.chat.get(), g.ann);
        assertTrue(AppFlow.settle(5000, () -> GroupSteps.last(g.chat.get().getWindow().getDecorView(), GroupSteps.id(option)) != null));
        // the page loads the group before it lets a duration be saved
        assertTrue(AppFlow.settle(5000, () -> {
            GroupSteps.click(g.chat.get(), option);
            return GroupSteps.last(g.chat.get().getWindow().getDecorView(), GroupSteps.id("headerActionText")).isEnabled();
        }));
        GroupSteps.click(g.chat.get(), "headerActionText");
    }
}

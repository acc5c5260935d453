package app.ui;

import android.widget.CompoundButton;

import com.melnobex.host.AppFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** Group management: mute all and join approval switches; the members see both on the server. */
@RunWith(RobolectricTestRunner.class)
public class GroupSettingsTest {
    @Test
    public void muteAllAndJoinApprovalSwitches() throws Exception {
        GroupSteps g = new GroupSteps().friends().group().logIn().openChat();
        g.openInfo();
        GroupSteps.click(g.chat.get(), "group_info_exit_row");
        assertTrue(AppFlow.settle(5000, () -> {
            CompoundButton s = (CompoundButton) GroupSteps.last(g.chat.get().getWindow().getDecorView(), GroupSteps.id("group_chat_notification_switch"));
            return s != null && s.isEnabled();
        }));
        ((CompoundButton) GroupSteps.last(g.chat.get().getWindow().getDecorView(), GroupSteps.id("group_chat_notification_switch"))).setChecked(true);
        assertTrue(GroupSteps.until(8000, () -> g.detailAs(g.ann).getJSONObject("group").getBoolean("all_muted")));
        // ann, a plain member, may no longer speak
        assertTrue(!g.detailAs(g.ann).getJSONObject("permissions").getBoolean("send_message"));
        // the page takes one change at a time (a toggle while one is pending snaps back): switch until it holds
        assertTrue(GroupSteps.until(15000, () -> {
            CompoundButton join = (CompoundButton) GroupSteps.last(g.chat.get().getWindow().getDecorView(), GroupSteps.id("group_extra_admin_switch"));
            if (join.isEnabled() && !join.isChecked()) join.setChecked(true);
            return g.detailAs(g.cat).getJSONObject("group").getBoolean("join_approval_required");
        }));
    }
}

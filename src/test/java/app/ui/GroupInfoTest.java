package app.ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Group info: tapping the group chat's title shows the group's members, name and settings. */
@RunWith(RobolectricTestRunner.class)
public class GroupInfoTest {
    @Test
    public void chatTitleOpensTheGroupInfo() throws Exception {
        GroupSteps g = new GroupSteps().friends().group().logIn();
        // a chat with a message can be pinned
        com.melnobex.host.TestServer.exec("send " + g.ann + " " + g.groupId + " hello");
        g.openChat();
        GroupInfoFragment info = g.openInfo();
        assertEquals(3, info.currentGroupInfo().memberPreview.size());
        // pin, then mute the chat (one change at a time: the page drops a toggle while one is pending); the
        // switches are named the other way round in the page (group_info_notify_switch pins)
        ((android.widget.Switch) GroupSteps.last(g.chat.get().getWindow().getDecorView(), GroupSteps.id("group_info_notify_switch"))).setChecked(true);
        assertTrue(GroupSteps.until(8000, () -> g.detailAs(g.owner).getJSONObject("membership").getBoolean("pinned")));
        assertTrue(com.melnobex.host.AppFlow.settle(3000, () -> info.pendingAction == 0));
        ((android.widget.Switch) GroupSteps.last(g.chat.get().getWindow().getDecorView(), GroupSteps.id("group_info_pin_switch"))).setChecked(true);
        assertTrue(GroupSteps.until(8000, () -> g.detailAs(g.owner).getJSONObject("membership").getBoolean("muted")));
    }
}

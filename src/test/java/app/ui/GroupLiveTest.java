package app.ui;

import com.melnobex.host.AppFlow;
import com.melnobex.host.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** Live updates: changes made elsewhere (the owner's other device, another member) reach the open info page. */
@RunWith(RobolectricTestRunner.class)
public class GroupLiveTest {
    /** Each test is a fresh app process: the IM client and session live in statics. */
    @org.junit.After
    public void endProcess() {
        AppFlow.killProcess();
    }

    @Test
    public void changesFromTheSocketShowOnTheInfoPage() throws Exception {
        GroupSteps g = new GroupSteps().friends().group().logIn().openChat();
        g.openInfo();
        TestServer.exec("api " + g.owner + " POST /app/sdk/groups/name {\"group_id\":\"" + g.groupId + "\",\"name\":\"Renamed elsewhere\"}");
        assertTrue(AppFlow.settle(8000, () -> "Renamed elsewhere".equals(GroupSteps.text(g.chat.get(), "group_info_name"))));
        TestServer.exec("api " + g.ann + " POST /app/sdk/groups/leave {\"group_id\":\"" + g.groupId + "\"}");
        assertTrue(AppFlow.settle(8000, () -> g.title().contains("2")));
    }

    @Test
    public void theOpenChatsTitleFollowsARenameElsewhere() throws Exception {
        GroupSteps g = new GroupSteps().friends().group().logIn().openChat();
        TestServer.exec("api " + g.owner + " POST /app/sdk/groups/name {\"group_id\":\"" + g.groupId + "\",\"name\":\"Renamed elsewhere\"}");
        assertTrue(g.title(), AppFlow.settle(8000, () -> "Renamed elsewhere(3)".equals(g.title())));
    }
}

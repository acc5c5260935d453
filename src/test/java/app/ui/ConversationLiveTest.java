package app.ui;

import com.melnobex.host.AppFlow;
import com.melnobex.host.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static app.ui.ChatSteps.open;
import static app.ui.ChatSteps.showing;
import static org.junit.Assert.assertTrue;

/** The chat screen (ConversationFragment) receiving the peer's messages live from the socket (a JVM of its own). */
@RunWith(RobolectricTestRunner.class)
public class ConversationLiveTest {
    @Before
    public void server() throws Exception {
        TestServer.start();
    }

    /** Each test is a fresh app process: the IM client and session live in statics. */
    @org.junit.After
    public void endProcess() {
        AppFlow.killProcess();
    }

    @Test
    public void receivesMessagesLive() throws Exception {
        String[] ab = ChatSteps.friends("alice", "bob");
        TestServer.exec("send " + ab[0] + " " + ab[1] + " first");
        ConversationFragment chat = open(ab[1], ab[0]);
        TestServer.exec("send " + ab[0] + " " + ab[1] + " live one");
        assertTrue(AppFlow.settle(5000, () -> showing(chat, "live one")));
    }
}

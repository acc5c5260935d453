/*
 * Drives a message forward from a one-to-one chat to one friend chat and one group, and checks the
 * result end to end. Accounts, friendships, messages and the group are first set up through
 * TestServer.exec commands. The test then drives ConversationFragment, ForwardFragment and
 * RecipientsComposer in that order, and reads each target conversation back from the server.
 * AppFlow.settle polls each condition up to a timeout between steps, because loading and sending
 * finish later than the clicks that start them.
 */
package app.ui;

import android.view.View;

import androidx.fragment.app.Fragment;

import app.chat2.ForwardTarget;

import com.melnobex.host.AppFlow;
import com.melnobex.host.TestServer;
import com.melnobex.sdk.ui.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Forwarding a message from the chat's message menu through the forward screen, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ForwardFlowTest {
    @Test
    public void forwardsAMessageToTwoChatsWithANote() throws Exception {
        String me = AppFlow.registerOnServer("fay", "secret123");
        String amy = AppFlow.registerOnServer("amy", "secret123");
        String ben = AppFlow.registerOnServer("ben", "secret123");
        // Makes both amy and ben friends of me, each through a request and an acceptance, so ben
        // can be chosen as a forward target.
        for (String f : new String[] {amy, ben}) {
            TestServer.exec("friend " + f + " " + me + " hi");
            TestServer.exec("accept " + me);
        }
        // The reply is kept because its conversation's target_id is read below as me's id.
        JSONObject sent = new JSONObject(TestServer.exec("send " + amy + " " + me + " the forwarded text"));
        TestServer.exec("send " + ben + " " + me + " hello");
        // The group's conversation id used by the messages endpoint is this group_id with a group_
        // prefix.
        String groupId = new JSONObject(TestServer.exec("group " + me + " " + amy + "," + ben + " fwd club"))
                .getJSONObject("group").getString("group_id");
        String group = "group_" + groupId;
        TestServer.exec("send " + amy + " " + groupId + " hi all");
        // The conversation amy sent into is addressed to me, so its target_id is me's id;
        // SearchFlowTest.chatWith turns it into ben's chat id with me.
        String meId = sent.getJSONObject("conversation").getString("target_id");
        // The chat's long-press menu offers 转发, which opens the forward screen for that message.
        ConversationFragment chat = ChatSteps.open(me, amy);
        assertTrue(AppFlow.settle(5000, () -> ChatSteps.showing(chat, "the forwarded text")));
        ChatSteps.menu(chat, "the forwarded text", "转发");
        // A one-element array lets the lambda keep the fragment it found, since a lambda cannot
        // assign a local variable.
        Fragment[] top = new Fragment[1];
        assertTrue(AppFlow.settle(5000, () -> (top[0] = chat.getParentFragmentManager()
                .findFragmentById(chat.containerId)) instanceof ForwardFragment));
        ForwardFragment forward = (ForwardFragment) top[0];
        assertTrue(AppFlow.settle(10000, () -> forward.messages.size() == 2));
        // Multi-select, pick the friend chat and the group, send with a note.
        forward.actionText.performClick();
        // The list has no child rows until it is measured and laid out, so rowWithText would find
        // nothing without this.
        layout(forward.listView);
        SearchFlowTest.rowWithText(forward.listView, ben).performClick();
        SearchFlowTest.rowWithText(forward.listView, "fwd club").performClick();
        assertEquals(2, forward.selectedMap.size());
        // At most 9 targets: a tenth is refused with a toast; tapping a selected one unselects it.
        for (int i = 0; i < 8; i++) forward.accept(new ForwardTarget("friend_x" + i, 1, "x" + i, ""));
        assertEquals(9, forward.selectedMap.size());
        assertEquals(forward.getString(R.string.forward_max_targets, 9), ShadowToast.getTextOfLatestToast());
        // Accepting the 7 selected targets x0 to x6 again unselects them, so 9 - 7 = 2 and only
        // ben and the group stay. x7 was never selected.
        for (int i = 0; i < 7; i++) forward.accept(new ForwardTarget("friend_x" + i, 1, "x" + i, ""));
        assertEquals(2, forward.selectedMap.size());
        // The send button creates the RecipientsComposer and keeps it in sendTask, where the note
        // is typed.
        forward.sendButton.performClick();
        RecipientsComposer composer = forward.sendTask;
        assertNotNull(composer);
        composer.input.setText("look at this");
        composer.sendButton.performClick();
        // The send is over only once the sending flag is cleared and sendTask is dropped.
        assertTrue(AppFlow.settle(10000, () -> !forward.sending && forward.sendTask == null));
        // Reads the chat as ben sees it; the whole reply is the assertion message, so a failure
        // shows what arrived.
        String benChat = TestServer.exec("api " + ben + " GET /app/sdk/messages?conversation_id=" + SearchFlowTest.chatWith(meId));
        assertTrue(benChat, benChat.contains("the forwarded text") && benChat.contains("look at this"));
        String groupChat = TestServer.exec("api " + amy + " GET /app/sdk/messages?conversation_id=" + group);
        assertTrue(groupChat, groupChat.contains("the forwarded text") && groupChat.contains("look at this"));
    }

    /**
     * Measures exactly 1080 by 4000 pixels and lays out at the origin. The tall height lets every
     * row of a short list be created at once.
     */
    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 4000);
    }
}

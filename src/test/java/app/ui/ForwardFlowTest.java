package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.chat2.ChatClient;
import app.chat2.ForwardTarget;
import app.chat2.ImFacade;

import com.melnobex.host.AppFlow;
import com.melnobex.host.MainActivity;
import com.melnobex.host.TestServer;
import com.melnobex.sdk.ui.PopoNavigationActivity;
import com.melnobex.sdk.ui.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Forwarding a message from the forward screen, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ForwardFlowTest {
    @Test
    public void forwardsAMessageToTwoChatsWithANote() throws Exception {
        String me = AppFlow.registerOnServer("fay", "secret123");
        String amy = AppFlow.registerOnServer("amy", "secret123");
        String ben = AppFlow.registerOnServer("ben", "secret123");
        for (String f : new String[] {amy, ben}) {
            TestServer.exec("friend " + f + " " + me + " hi");
            TestServer.exec("accept " + me);
        }
        JSONObject sent = new JSONObject(TestServer.exec("send " + amy + " " + me + " the forwarded text"));
        String source = SearchFlowTest.chatWith(sent.getJSONObject("message").getString("sender_id"));
        String mid = sent.getJSONObject("message").getString("mid");
        TestServer.exec("send " + ben + " " + me + " hello");
        String groupId = new JSONObject(TestServer.exec("group " + me + " " + amy + "," + ben + " fwd club"))
                .getJSONObject("group").getString("group_id");
        String group = "group_" + groupId;
        TestServer.exec("send " + amy + " " + groupId + " hi all");
        String meId = sent.getJSONObject("conversation").getString("target_id");
        ActivityController<MainActivity> main = AppFlow.logIn(me, "secret123");
        // The chat with the message is open (a forward starts from its loaded timeline).
        Intent intent = PopoNavigationActivity.conversationIntent(main.get(), source, null);
        PopoNavigationActivity nav = Robolectric.buildActivity(PopoNavigationActivity.class, intent).setup().get();
        ChatClient client = ImFacade.requireSession("test");
        assertTrue(AppFlow.settle(10000, () -> {
            synchronized (client.lock) {
                return client.store.getTimeline(source) != null && client.store.getTimeline(source).findMessage(mid) != null;
            }
        }));
        // As the chat's forward action does: the forward screen with the source conversation and message.
        ForwardFragment forward = new ForwardFragment();
        Bundle args = new Bundle();
        args.putString("popo.forward.conversation_id", source);
        args.putString("popo.forward.mid", mid);
        forward.setArguments(args);
        ViewUtils.replaceFragment(nav.getSupportFragmentManager(), R.id.popo_navigation_root, forward, "popo-forward", false);
        assertTrue(AppFlow.settle(10000, () -> forward.messages.size() == 2));
        // Multi-select, pick the friend chat and the group, send with a note.
        forward.actionText.performClick();
        layout(forward.listView);
        SearchFlowTest.rowWithText(forward.listView, ben).performClick();
        SearchFlowTest.rowWithText(forward.listView, "fwd club").performClick();
        assertEquals(2, forward.selectedMap.size());
        // At most 9 targets: a tenth is refused with a toast; tapping a selected one unselects it.
        for (int i = 0; i < 8; i++) forward.accept(new ForwardTarget("friend_x" + i, 1, "x" + i, ""));
        assertEquals(9, forward.selectedMap.size());
        assertEquals(forward.getString(R.string.forward_max_targets, 9), ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 7; i++) forward.accept(new ForwardTarget("friend_x" + i, 1, "x" + i, ""));
        assertEquals(2, forward.selectedMap.size());
        forward.sendButton.performClick();
        RecipientsComposer composer = forward.sendTask;
        assertNotNull(composer);
        composer.input.setText("look at this");
        composer.sendButton.performClick();
        assertTrue(AppFlow.settle(10000, () -> !forward.sending && forward.sendTask == null));
        String benChat = TestServer.exec("api " + ben + " GET /app/sdk/messages?conversation_id=" + SearchFlowTest.chatWith(meId));
        assertTrue(benChat, benChat.contains("the forwarded text") && benChat.contains("look at this"));
        String groupChat = TestServer.exec("api " + amy + " GET /app/sdk/messages?conversation_id=" + group);
        assertTrue(groupChat, groupChat.contains("the forwarded text") && groupChat.contains("look at this"));
    }

    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 4000);
    }
}

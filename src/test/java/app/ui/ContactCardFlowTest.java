/*
 * Sends a contact card into a chat end to end: three users are registered on the test server, and
 * two of them (kim and lee) become friends of the first (cal) through console commands. kim sends
 * cal a message, and cal's chat with kim is opened straight from an intent. The card item opens
 * the friend picker, and tapping lee opens a RecipientsComposer sheet. The test cancels that sheet
 * and then sends through a fresh one. It passes once kim, reading the conversation through the
 * server API, sees a contact message that holds lee's name and the note.
 */
package app.ui;

import android.content.Intent;

import androidx.fragment.app.Fragment;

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

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Sending a contact card into a chat: the chat's card item, the friend picker in card mode, the card sheet. */
@RunWith(RobolectricTestRunner.class)
public class ContactCardFlowTest {
    @Test
    public void aContactCardArrives() throws Exception {
        String me = AppFlow.registerOnServer("cal", "secret123");
        String kim = AppFlow.registerOnServer("kim", "secret123");
        String lee = AppFlow.registerOnServer("lee", "secret123");
        // Each friend sends cal a request and cal accepts it, so both kim and lee are cal's
        // friends before cal logs in.
        for (String f : new String[] {kim, lee}) {
            TestServer.exec("friend " + f + " " + me + " hi");
            TestServer.exec("accept " + me);
        }
        JSONObject sent = new JSONObject(TestServer.exec("send " + kim + " " + me + " hello"));
        // The message kim sent names cal as the conversation's target, so this is cal's user id.
        String meId = sent.getJSONObject("conversation").getString("target_id");
        // The sender is kim, so chatId is derived from kim's id and opens cal's side of the chat
        // with kim.
        String chatId = SearchFlowTest.chatWith(sent.getJSONObject("message").getString("sender_id"));
        ActivityController<MainActivity> main = AppFlow.logIn(me, "secret123");
        Intent intent = PopoNavigationActivity.conversationIntent(main.get(), chatId, null);
        PopoNavigationActivity nav = Robolectric.buildActivity(PopoNavigationActivity.class, intent).setup().get();
        ConversationFragment chat = (ConversationFragment) nav.getSupportFragmentManager().findFragmentById(R.id.popo_navigation_root);
        // The card item is only used after the chat can send and holds a session.
        assertTrue(AppFlow.settle(20000, () -> chat.canSend && chat.session != null));
        chat.openContactCardPicker();
        FriendPickerFragment[] picker = new FriendPickerFragment[1];
        // The picker replaces the chat in the same root container, and the wait also needs lee's
        // row to be drawn so it can be tapped.
        assertTrue(AppFlow.settle(10000, () -> {
            Fragment f = nav.getSupportFragmentManager().findFragmentById(R.id.popo_navigation_root);
            picker[0] = f instanceof FriendPickerFragment ? (FriendPickerFragment) f : null;
            return picker[0] != null && picker[0].getView() != null
                    && SearchFlowTest.rowWithText(picker[0].getView(), lee) != null;
        }));
        ForwardFlowTest.layout(picker[0].getView());
        SearchFlowTest.rowWithText(picker[0].getView(), lee).performClick();
        // 取消 closes the sheet; the same friend tapped again opens a new one
        RecipientsComposer cancelled = picker[0].contactCardPopup;
        assertNotNull(cancelled);
        cancelled.cancelButton.performClick();
        assertTrue(AppFlow.settle(5000, () -> cancelled.dismissed));
        SearchFlowTest.rowWithText(picker[0].getView(), lee).performClick();
        RecipientsComposer sheet = picker[0].contactCardPopup;
        // A distinct instance proves that cancelling did not leave the old sheet to be reused.
        assertTrue(sheet != null && sheet != cancelled);
        sheet.input.setText("meet lee");
        sheet.sendButton.performClick();
        assertTrue(AppFlow.settle(10000, () -> {
            try {
                // kim reads the same conversation through the id derived from cal's id, the mirror
                // of chatId.
                String msgs = TestServer.exec("api " + kim + " GET /app/sdk/messages?conversation_id=" + SearchFlowTest.chatWith(meId));
                // The raw reply text is matched, so all three marks may come from any message in
                // the reply.
                return msgs.contains("\"contact\"") && msgs.contains(lee) && msgs.contains("meet lee");
            } catch (Exception e) {
                // The check runs inside a lambda that cannot throw checked exceptions, so a failed
                // console call is rethrown unchecked.
                throw new AssertionError(e);
            }
        }));
    }
}

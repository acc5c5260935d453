/*
 * Drives a three-member group chat as its owner. Cat's message is put on the server first, then
 * the owner logs in and opens the chat. The test types '@' to bring up the member picker, picks
 * ann, long-presses on cat's message row and sends. It then reads the sent message back from the
 * server to check its mentions list. GroupSteps supplies the setup, view lookups and taps, while
 * ChatSteps finds the conversation fragment, its rows and the server's copy of the message.
 */
package app.ui;

import android.text.Editable;
import android.view.View;

import com.melnobex.host.AppFlow;
import com.melnobex.host.TestServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** @mention in a group chat: '@' opens the member picker, a long press on an avatar mentions its member. */
@RunWith(RobolectricTestRunner.class)
public class GroupMentionTest {
    @Test
    public void mentionsFromThePickerAndAnAvatarReachTheServer() throws Exception {
        GroupSteps g = new GroupSteps().friends().group();
        // Sent before login, so cat's message is already in the history when the chat opens; its
        // row is needed later for the long press.
        TestServer.exec("send " + g.cat + " " + g.groupId + " from cat");
        g.logIn().openChat();
        ConversationFragment chat = ChatSteps.shown(g.chat);
        assertTrue(AppFlow.settle(8000, () -> ChatSteps.showing(chat, "from cat")));

        // typing '@' opens the member picker; picking ann puts her mention in place of the '@'
        chat.inputField.setText("hi ");
        // The caret is put after "hi " and '@' is inserted at index 3, the way a keyboard would
        // insert it at the cursor.
        chat.inputField.setSelection(3);
        chat.inputField.getText().insert(3, "@");
        assertTrue(AppFlow.settle(10000, () -> GroupSteps.top(g.chat.get(), GroupMemberPickerFragment.class) != null
                && GroupSteps.withText(g.chat.get().getWindow().getDecorView(), g.ann) != null));
        GroupSteps.tapText(g.chat.get(), g.ann);
        // The picker's pick turns "hi @" into "hi @" plus ann's name and a trailing space, and the
        // chat must be showing again.
        assertTrue(AppFlow.settle(5000, () -> chat.inputField.getText().toString().equals("hi @" + g.ann + " ")
                && ChatSteps.showing(chat, "from cat")));
        Editable text = chat.inputField.getText();
        // Exactly one MentionSpan must cover the text: ann's.
        assertEquals(1, text.getSpans(0, text.length(), MentionSpan.class).length);

        // a long press on cat's avatar in her message adds her mention at the cursor
        View row = ChatSteps.text(chat.messageList, "from cat");
        while (!(row.getTag() instanceof BubbleViews)) row = (View) row.getParent();
        assertTrue(((BubbleViews) row.getTag()).a.performLongClick());
        // Cat's mention is appended at the cursor, after ann's, with its own trailing space.
        assertEquals("hi @" + g.ann + " @" + g.cat + " ", chat.inputField.getText().toString());

        chat.sendButton.performClick();
        // A one-element array lets the lambda hand the matching server message out to the checks
        // below.
        JSONObject[] sent = new JSONObject[1];
        assertTrue(GroupSteps.until(8000, () -> (sent[0] = ChatSteps.serverMessage(g.ann, "group_" + g.groupId,
                "hi @" + g.ann + " @" + g.cat + " ")) != null));
        JSONObject mentions = sent[0].getJSONObject("mentions");
        assertEquals("users", mentions.getString("type"));
        // user_ids keeps the order of the mentions in the text: ann first, then cat.
        assertEquals(GroupSteps.userId(g.ann), mentions.getJSONArray("user_ids").getString(0));
        assertEquals(GroupSteps.userId(g.cat), mentions.getJSONArray("user_ids").getString(1));
    }
}

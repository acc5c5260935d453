/*
 * Long-press on a message that inserts a mention of its sender into the chat input, replacing the
 * current selection.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import app.chat2.Conversation;
import app.chat2.SearchSnapshot;

public final class TextSelectLongClickListener implements View.OnLongClickListener {
    public final ConversationFragment chatFragment;
    public final MessageItem message;
    public final String text;
    public TextSelectLongClickListener(ConversationFragment chatFragment, MessageItem message, String text) {
        this.chatFragment = chatFragment;
        this.message = message;
        this.text = text;
    }
    @Override public final boolean onLongClick(View ignored) {
                ConversationFragment f = chatFragment;
                TextView input = f.inputField;
                SearchSnapshot state = f.state;
                Conversation item = state == null ? null : state.getSource();
                // Acts only when there is an input field, sending is allowed, and the current
                // conversation's type is 2; the long click is consumed either way.
                if (input != null && f.canSend && item != null && item.type == 2) {
                    int start = input.getSelectionStart();
                    int end = input.getSelectionEnd();
                    // A reversed selection is put in order, e.g. start 7 and end 3 give the range
                    // 3 to 7. If either end is negative, both ends go to the text length, so the
                    // mention is appended.
                    int selectionStart = start >= 0 && end >= 0 ? Math.min(start, end) : input.length();
                    int selectionEnd = start >= 0 && end >= 0 ? Math.max(start, end) : input.length();
                    // Leaves voice mode before inserting so that the text input is in use.
                    f.setVoiceMode(false, false);
                    f.insertMention(false, message.senderId, text,
                            selectionStart, selectionEnd, false);
                }
                return true;
            }
}

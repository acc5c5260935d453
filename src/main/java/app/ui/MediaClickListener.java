/*
 * Click handler for a message bubble's attachment. Media items are resent in mode 2 when a message
 * id exists, or played as video in mode 3, and any other mode does nothing. Other items are opened
 * as file attachments only after the chat container id, the search snapshot and the user's storage
 * scope all resolve, and each failure ends in a toast.
 */
package app.ui;

import android.content.Context;
import android.view.View;

import app.chat2.ImFacade;
import app.chat2.ProtocolException;
import app.chat2.SearchSnapshot;
import com.melnobex.host.R;

public final class MediaClickListener implements View.OnClickListener {
    public final Context context;
    public final MessageItem item;
    public final ConversationFragment state;
    public final int mode;

    public MediaClickListener(MessageItem item, int mode, ConversationFragment state, Context context) {
        this.item = item;
        this.mode = mode;
        this.state = state;
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        MessageItem message = item;
        Context context = this.context;
        if (message.isMedia) {
            if (mode == 2 && message.messageId != null) {
                state.resendMessage( message.messageId);
                return;
            }
            if (mode == 3) {
                String title = message.fileName;
                if (title == null || title.isEmpty()) {
                    title = context.getString(R.string.file_default_name);
                }
                ViewUtils.openVideoPlayer(state.requireContext(), message.url, title);
            }
            return;
        }

        String fileName = message.fileName;
        if (fileName == null || fileName.isEmpty()) {
            fileName = context.getString(R.string.chat_file);
        }
        int chatType = state.containerId;
        // Container ids -1 and 0 are rejected before the panels close and the keyboard hides, so
        // that failure leaves the input UI as it was.
        if (chatType == -1 || chatType == 0) {
            state.showToastRes( R.string.group_member_search_failed);
            return;
        }
        state.closePanels();
        state.hideKeyboard();
        SearchSnapshot search = state.state;
        if (search == null) {
            state.showToastRes( R.string.message_recall_missing);
            return;
        }
        String sessionId;
        try {
            // The storage scope comes from the current user's id; a ProtocolException is turned
            // into a message through errorMessageRes instead of propagating.
            sessionId = ImFacade.getStorageScope((String) search.currentUser.userId);
        } catch (ProtocolException exception) {
            state.showToastRes( ConversationFragment.errorMessageRes(exception));
            return;
        }
        // A false return from openFileAttachment reuses the same failure toast as the container
        // check.
        if (!ViewUtils.openFileAttachment(state, message.url, fileName, message.mimeType, message.fileSize, sessionId)) {
            state.showToastRes( R.string.group_member_search_failed);
        }
    }

}

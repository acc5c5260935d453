/*
 * Completion callback for a request tied to a pending id in a ConversationFragment; a null error
 * means success. Kind 0 removes the id from pendingMessageIds and toasts message_slash_accepted.
 * Any other kind removes it from unsentIds and toasts menu_slash_accepted. Failures toast the text
 * chosen by ConversationFragment.errorMessageRes.
 */
package app.ui;

import app.chat2.ErrorCallback;
import app.chat2.ProtocolException;
import com.melnobex.host.R;

public final class RemoveTaskCallback implements ErrorCallback {
    public final int kind;
    public RemoveTaskCallback(ConversationFragment owner, String pendingId, int kind) {
        this.kind = kind;

        this.owner = owner;
        this.pendingId = pendingId;
    }

    public final ConversationFragment owner;
    public final String pendingId;

    @Override
    public final void onError(ProtocolException error) {
        ConversationFragment fragment;
        switch (kind) {
            case 0:
                fragment = owner;
                String friendUserId = pendingId;
                // The id is removed before the toast in both outcomes, so the same id can be
                // submitted again whether the request succeeded or failed.
                fragment.pendingMessageIds.remove(friendUserId);
                if (error == null) {
                    fragment.showToastRes(R.string.message_slash_accepted);
                } else {
                    fragment.showToastRes(ConversationFragment.errorMessageRes(error));
                }
                break;
            default:
                fragment = owner;
                friendUserId = pendingId;
                fragment.unsentIds.remove(friendUserId);
                if (error == null) {
                    fragment.showToastRes(R.string.menu_slash_accepted);
                } else {
                    fragment.showToastRes(ConversationFragment.errorMessageRes(error));
                }
                break;
        }
    }
}

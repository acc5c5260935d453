/*
 * Completion callback for one conversation action started by ConversationListFragment.applyAction.
 * It frees the conversation for further actions, then toasts a per-action success message when no
 * error is given, or the mapped error message otherwise.
 */
package app.ui;

import app.chat2.ErrorCallback;
import app.chat2.ProtocolException;

public final class ConversationActionCallback implements ErrorCallback {
    public final ConversationListFragment owner;
    public final String conversationId;
    public final int action;

    public ConversationActionCallback(ConversationListFragment owner, String conversationId, int action) {
        this.owner = owner;
        this.conversationId = conversationId;
        this.action = action;
    }

    @Override
    public final void onError(ProtocolException error) {
        ConversationListFragment owner = this.owner;
        // Removing the id first lets applyAction accept a new action for this conversation,
        // whether this one succeeded or failed.
        owner.pendingIds.remove(this.conversationId);
        // A null error means success, and action codes 1 to 7 each select their own string
        // resource.
        if (error == null) {
            int message;
            switch (this.action) {
                case 1:
                    message = 2131820822;
                    break;
                case 2:
                    message = 2131820835;
                    break;
                case 3:
                    message = 2131820804;
                    break;
                case 4:
                    message = 2131820805;
                    break;
                case 5:
                    message = 2131820818;
                    break;
                case 6:
                    message = 2131820833;
                    break;
                case 7:
                    message = 2131820797;
                    break;
                default:
                    throw null;
            }
            owner.showToast(message);
        } else {
            // Errors use the same mapping as synchronous failures inside the fragment.
            owner.showToast(ConversationListFragment.errorToStringRes(error));
        }

    }
}

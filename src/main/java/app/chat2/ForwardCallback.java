package app.chat2;

import java.util.ArrayList;
import java.util.List;

import com.melnobex.host.R;

import app.ui.ForwardFragment;
import app.ui.RecipientsComposer;

/**
 * Told on the main thread how a forward batch ended. When every target got the message the
 * targets become recent targets, the sheet closes and the forward screen leaves; otherwise the
 * sheet stays open with only the failed targets, so sending again retries just those.
 */
public final class ForwardCallback {
    public final ForwardFragment fragment;
    public final RecipientsComposer composer;

    public ForwardCallback(ForwardFragment fragment, RecipientsComposer composer) {
        this.fragment = fragment;
        this.composer = composer;
    }

    /** All targets are done: `result` holds the targets that got the message and the failures. */
    public void onResult(ListPair result) {
        fragment.sending = false;
        composer.setSending(false);
        if (fragment.recipientAdapter != null && !result.succeeded.isEmpty()) {
            fragment.recipientAdapter.mergeFrom((List<ForwardTarget>) result.succeeded);
        }
        if (result.failed.isEmpty()) {
            composer.dismiss();
            if (fragment.sendTask == composer) {
                fragment.sendTask = null;
                fragment.pendingRecipients = null;
            }
            fragment.selectedMap.clear();
            fragment.showToast(R.string.share_forward_success);
            if (fragment.isAdded()) {
                fragment.requireActivity().getOnBackPressedDispatcher().onBackPressed();
            }
            return;
        }
        ArrayList<ForwardTarget> pending = fragment.pendingRecipients;
        if (pending != null) {
            pending.removeAll((List<ForwardTarget>) result.succeeded);
            composer.recipients = ForwardFragment.toRecipientItems(pending);
            composer.refreshRecipients();
        }
        for (Object value : result.succeeded) {
            fragment.selectedMap.remove(((ForwardTarget) value).conversationId);
        }
        TargetError first = (TargetError) result.failed.get(0);
        fragment.showToast(ForwardFragment.errorMessageId(first.error));
        fragment.refreshViews();
    }

    /** The batch ended without a summary (the session closed): the reason is shown. */
    public void onFailure(ProtocolException error) {
        fragment.sending = false;
        composer.setSending(false);
        fragment.showToast(ForwardFragment.errorMessageId(error));
        fragment.refreshViews();
    }
}

/*
 * Handles the verification dialog's buttons: kind 0 goes back, and any other kind sends the friend
 * request with the typed message.
 */
package app.ui;

import android.view.View;

import app.chat2.ChatSdkDispatcher;
import app.chat2.FriendRequestCenter;
import app.chat2.ProtocolException;
import com.melnobex.host.R;

public final class SubmitClickListener implements View.OnClickListener {

    public final int kind;
    public final UserVerifyFragment owner;

    public SubmitClickListener(UserVerifyFragment dialogFragment, int i) {
        this.kind = i;
        this.owner = dialogFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                owner.requireActivity().getOnBackPressedDispatcher().onBackPressed();
                return;
            default:
                UserVerifyFragment fragment = owner;
                FriendRequestCenter center = fragment.session;
                // Returns without doing anything when there is no session, user id or input field,
                // or while a send is in progress.
                if (center == null || fragment.userId == null || fragment.submitting || fragment.messageInput == null) {
                    return;
                }
                // The form is locked before sending, so repeated taps are ignored. After a call
                // that does not throw, it stays locked here; a ProtocolException unlocks it,
                // restores the send label and shows the error.
                fragment.submitting = true;
                fragment.errorView.setVisibility(View.GONE);
                fragment.submitButton.setEnabled(false);
                fragment.submitButton.setText(R.string.request_sending);
                try {
                    center.sendRequestWithMessage(fragment.userId, fragment.requestId, fragment.messageInput.getText().toString(), fragment.source, new ChatSdkDispatcher(28, fragment));
                    return;
                } catch (ProtocolException e) {
                    fragment.submitting = false;
                    if (fragment.submitButton != null) {
                        fragment.submitButton.setEnabled(true);
                        fragment.submitButton.setText(R.string.request_send);
                    }
                    fragment.showError(e);
                    return;
                }
        }
    }
}

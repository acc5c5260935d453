/*
 * Click handler for the remark edit page: action 0 closes the page, and any other action submits
 * the trimmed input. A submit needs the fragment's session, input view and original remark. If the
 * trimmed text equals the original remark, the page just pops the back stack. Otherwise the text
 * is recorded as pending and sent through the session, so the fragment can match a later state
 * snapshot against it.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;

import app.chat2.ProtocolException;

public final class EditPageClickListener implements View.OnClickListener {
    public final int action;
    public EditPageClickListener(RemarkEditFragment owner, int action) {
        this.action = action;

        this.owner = owner;
    }

    public final RemarkEditFragment owner;

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                RemarkEditFragment fragment = owner;
                fragment.getParentFragmentManager().popBackStack();
                break;
            default:
                fragment = owner;
                if (fragment.session == null) {
                    break;
                }
                EditText inputView = fragment.inputView;
                if (inputView == null) {
                    break;
                }
                if (fragment.originalRemark == null) {
                    break;
                }


                // Trimming means input that differs from the original only by surrounding spaces
                // counts as unchanged, the same rule updateSubmitState uses.
                String remark = inputView.getText().toString().trim();
                if (remark.equals(fragment.originalRemark)) {
                    fragment.getParentFragmentManager().popBackStack();
                } else {
                    try {
                        // pendingText is set before setRemark so it is already in place when
                        // applySessionState compares it with the saved remark. A failed call
                        // clears it again, so no stale pending value blocks a retry.
                        fragment.pendingText = remark;
                        fragment.session.setRemark(remark);
                        fragment.updateSubmitState();
                    } catch (ProtocolException error) {
                        fragment.pendingText = null;
                        fragment.showError(error);
                    }
                }
                break;
        }
    }
}

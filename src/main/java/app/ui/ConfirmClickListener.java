/*
 * Starts leaving or dissolving the group when the leave dialog is confirmed, after locking the
 * leave button and marking the fragment as leaving.
 */
package app.ui;

import android.content.DialogInterface;

import app.chat2.GroupProfileSession;
import app.chat2.ProtocolException;
import app.callbacks.LifecycleResultCallback;
import com.melnobex.host.R;

/** Confirm button of the group leave dialog. */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final GroupInfoFragment dialog; public final boolean useAltMode;

    public ConfirmClickListener(GroupInfoFragment dialog, boolean useAltMode) { this.dialog = dialog; this.useAltMode = useAltMode; }
    @Override public final void onClick(DialogInterface di, int unused) {
        GroupInfoFragment dialog = this.dialog;
        final GroupProfileSession session = dialog.conversation;
        // The leaving flag makes repeated confirms a no-op.
        if (session == null || dialog.leaving) return;
        dialog.leaving = true;
        final boolean dissolve = useAltMode;
        if (dialog.leaveButton != null) {
            dialog.leaveButton.setEnabled(false); dialog.leaveButton.setAlpha(0.55f);
            dialog.leaveButton.setText(R.string.group_info_leaving);
        }
        LifecycleResultCallback callback = new LifecycleResultCallback(dialog, dissolve);
        // useAltMode selects action 15 instead of 14. A ProtocolException thrown while starting
        // the action goes to the same callback's onFailure, so immediate and later failures share
        // one path.
        try { if (dissolve) session.lifecycleAction(15, callback); else session.lifecycleAction(14, callback); }
        catch (ProtocolException failure) { callback.onFailure(failure); }
    }
}

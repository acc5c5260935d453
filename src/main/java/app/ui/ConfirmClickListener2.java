/*
 * Handles the positive button of the profile confirmation dialogs, picking the action by kind.
 */
package app.ui;

import android.content.DialogInterface;

import app.chat2.FriendProfileSession;
import app.chat2.ProtocolException;

public final class ConfirmClickListener2 implements DialogInterface.OnClickListener {
    public final UserProfileFragment host;

    public ConfirmClickListener2(UserProfileFragment fragment, int kind) {
        this.kind = kind;
        this.host = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                // Kind 0 confirms the mute dialog opened by CheckedChangeListener.
                this.host.setMuted(true);
                return;
            }
            // Any other kind confirms removing the friend. It does nothing if the profile session
            // is already gone.
            default: {
                UserProfileFragment fragment = this.host;
                FriendProfileSession profileView = fragment.profileSession;
                if (profileView == null) {
                    return;
                }
                try {
                    // The flag is raised before the call so the fragment can show the removal as
                    // pending. A ProtocolException clears it again and shows the mapped error as a
                    // toast.
                    fragment.removeInProgress = true;
                    profileView.removeFriend();
                } catch (ProtocolException ex) {
                    this.host.removeInProgress = false;
                    this.host.showToast(UserProfileFragment.errorMessageResId(ex));
                }
                return;
            }
        }
    }

    public final int kind;
}

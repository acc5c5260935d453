/*
 * Routes switch toggles on the user profile screen to the host fragment, picking the action by the
 * kind given at construction. Kinds 0 and 1 set permissions 1 and 2. Any other kind drives the
 * mute switch, which asks for confirmation before muting.
 */
package app.ui;

import android.app.AlertDialog;
import android.widget.CompoundButton;

import app.chat2.ConversationProfile;
import app.chat2.FriendProfileSession;
import com.melnobex.host.R;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final UserProfileFragment host;

    public CheckedChangeListener(UserProfileFragment fragment, int kind) {
        this.kind = kind;
        this.host = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (kind) {
            case 0: {
                UserProfileFragment fragment = this.host;
                // While the fragment sets its own permission switches it raises this flag, so
                // those programmatic changes are not sent back as user edits.
                if (fragment.updatingPermissions) {
                    return;
                }
                fragment.setPermission(1, isChecked);
                return;
            }
            case 1: {
                UserProfileFragment fragment = this.host;
                if (fragment.updatingPermissions) {
                    return;
                }
                fragment.setPermission(2, isChecked);
                return;
            }
            // Every kind other than 0 and 1 is treated as the mute switch.
            default: {
                UserProfileFragment fragment = this.host;
                if (fragment.updatingMute) {
                    return;
                }
                ConversationProfile peerInfo = fragment.currentProfile;
                FriendProfileSession session = fragment.profileSession;
                // Nothing happens without a loaded profile, an open session and the right to block
                // this user.
                if (peerInfo == null || session == null || !peerInfo.canBlockUser) {
                    return;
                }
                // If the switch already matches the stored state, the event came from the fragment
                // itself and is ignored.
                if (peerInfo.blocked == isChecked) {
                    return;
                }
                // The switch is put back to the stored state, with the guard raised so this reset
                // does not re-enter here. It only moves once the change is applied. For example,
                // if blocked is false and the user turns it on, it flips back off and the dialog
                // opens.
                fragment.updatingMute = true;
                fragment.muteSwitch.setChecked(peerInfo.blocked);
                fragment.updatingMute = false;
                // Muting needs confirmation through ConfirmClickListener2 kind 0. Unmuting is
                // applied at once.
                if (isChecked) {
                    AlertDialog alertDialog = new AlertDialog.Builder(fragment.requireContext()).setTitle(R.string.popo_profile_mute).setMessage(R.string.popo_profile_mute_confirm).setNegativeButton(R.string.popo_profile_mute_cancel, null).setPositiveButton(R.string.popo_confirm, new ConfirmClickListener2(fragment, 0)).create();
                    alertDialog.setOnShowListener(new DialogShowListener(fragment, alertDialog, 0));
                    alertDialog.show();
                    return;
                }
                fragment.setMuted(false);
                return;
            }
        }
    }
}

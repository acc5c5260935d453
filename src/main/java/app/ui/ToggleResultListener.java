/*
 * Receives the result of a group-setting toggle request. mode 0 refers to the admin switch, and
 * any other mode refers to the notify switch. On success the switch is made clickable again,
 * enabled according to the permission in the returned GroupState, and a toast is chosen by the
 * requested enable value. On failure in mode 0, restoring the switch is left to updateAdminSwitch;
 * in other modes the notify switch is set back to the session's current state. The pending flag is
 * always cleared, but the views are touched only while the host isReady and the switch exists.
 */
package app.ui;

import android.widget.Toast;

import app.chat2.GroupProfileSession;
import app.chat2.GroupState;
import app.chat2.ProtocolException;
import app.chat2.ResultCallback3;

public final class ToggleResultListener implements ResultCallback3 {
    public final GroupProfileSession entity;
    public final boolean enable;
    public final GroupSettingsFragment host;
    public final int mode;

    public ToggleResultListener(GroupSettingsFragment host, boolean enable, GroupProfileSession entity, int mode) {
        this.mode = mode;
        this.host = host;
        this.enable = enable;
        this.entity = entity;
    }

    @Override
    public final void onFailure(ProtocolException e) {
        if (mode == 0) { host.updateAdminSwitch(entity); return; }
        GroupSettingsFragment h4 = host;
        // The flag is cleared even when the view is gone, so a later toggle is not blocked.
        h4.requestPending = false;
        if (h4.isReady() && h4.notifySwitch != null) {
            // The switch is restored from the session's latest state rather than from the value
            // that was requested.
            GroupState state = (GroupState) entity.getState().payload;
            // loadPending stays true only while setChecked runs, so it brackets this programmatic
            // change.
            h4.loadPending = true;
            // A missing state counts as not muted, and the switch is then disabled because nothing
            // grants mute permission.
            boolean muted = state != null && state.group.allMuted;
            if (h4.notifySwitch.isChecked() != muted) h4.notifySwitch.setChecked(muted);
            h4.loadPending = false;
            h4.notifySwitch.setEnabled(state != null && state.canManageMute);
            h4.notifySwitch.setClickable(true);
            Toast.makeText(h4.requireContext(), 2131820971, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onResult(Object result) {
        if (mode == 0) {
            // The result is cast and read without a null check, so a success must always carry a
            // GroupState.
            GroupState state = (GroupState) result;
            GroupSettingsFragment h2 = host;
            h2.refreshPending = false;
            if (h2.isReady() && h2.adminSwitch != null) {
                h2.adminSwitch.setClickable(true);
                h2.adminSwitch.setEnabled(state.canManageJoinApproval);
                // The toast follows the requested direction: one message for enabling, another for
                // disabling.
                int messageId = enable ? 2131821058 : 2131821057;
                Toast.makeText(h2.requireContext(), messageId, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        GroupState state = (GroupState) result;
        GroupSettingsFragment h3 = host;
        // The other modes mirror mode 0 but clear requestPending and use the mute permission.
        h3.requestPending = false;
        if (h3.isReady() && h3.notifySwitch != null) {
            h3.notifySwitch.setClickable(true);
            h3.notifySwitch.setEnabled(state.canManageMute);
            int messageId = enable ? 2131820970 : 2131820969;
            Toast.makeText(h3.requireContext(), messageId, Toast.LENGTH_SHORT).show();
        }
    }
}

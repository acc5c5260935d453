package app.ui;

import android.widget.CompoundButton;
import android.widget.Toast;

import app.chat2.GroupProfileSession;
import app.chat2.GroupState;
import app.chat2.ProtocolException;

/**
 * Switches of the group management page. Kind 0 is mute-all (notifySwitch), kind 1 join approval
 * (adminSwitch). A change made by the page itself (while loadPending or suppressSwitchEvents is
 * raised) or while the switch's request runs is not sent; otherwise the switch locks until its
 * ToggleResultListener reports.
 */
public final class GroupSettingsSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final GroupSettingsFragment fragment;
    public final int kind;

    public GroupSettingsSwitchListener(GroupSettingsFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        GroupSettingsFragment fragment = this.fragment;
        GroupProfileSession session = fragment.groupSession;
        if (kind == 0) {
            if (fragment.loadPending || fragment.requestPending || session == null) {
                return;
            }
            fragment.requestPending = true;
            button.setClickable(false);
            try {
                session.updateMuteSetting(checked, new ToggleResultListener(fragment, checked, session, 1));
            } catch (ProtocolException e) {
                fragment.requestPending = false;
                GroupState state = (GroupState) session.getState().payload;
                fragment.loadPending = true;
                button.setChecked(state != null && state.group.allMuted);
                fragment.loadPending = false;
                button.setClickable(true);
                Toast.makeText(fragment.requireContext(), ViewUtils.getFailureMessageRes(e), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (fragment.suppressSwitchEvents || fragment.refreshPending || session == null) {
            return;
        }
        fragment.refreshPending = true;
        button.setClickable(false);
        try {
            session.updateJoinApproval(checked, new ToggleResultListener(fragment, checked, session, 0));
        } catch (ProtocolException e) {
            // updateAdminSwitch clears refreshPending and puts the switch back to the group's value.
            fragment.updateAdminSwitch(session);
        }
    }
}

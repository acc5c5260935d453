package app.ui;

import android.view.View;

import java.util.Collections;

import app.chat2.GroupProfileSession;
import app.chat2.GroupState;
import app.chat2.MemberRole;
import app.chat2.ProtocolException;

/**
 * Clicks of the group management page: 0 back; 1 the members row, which opens the member picker
 * to choose the admins (its result comes back under "popo.group-admin-picker-result"); 2 the
 * transfer row, which opens the member picker to mute one member; 3 the load state view, which
 * loads the group again.
 */
public final class ActionClickListener7 implements View.OnClickListener {
    public final GroupSettingsFragment fragment;
    public final int kind;

    public ActionClickListener7(GroupSettingsFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        GroupSettingsFragment fragment = this.fragment;
        GroupProfileSession session = fragment.groupSession;
        GroupState state = session == null ? null : (GroupState) session.getState().payload;
        switch (kind) {
            case 0:
                fragment.requireActivity().getOnBackPressedDispatcher().onBackPressed();
                return;
            case 1: {
                if (state == null || !state.canManageAdmins || fragment.updatingAdmins) {
                    return;
                }
                // Admins start picked; the owner and the viewer can't be picked.
                SelectionState selection = new SelectionState(2);
                selection.detail = 2;
                selection.initialRole = MemberRole.ADMIN;
                Collections.addAll(selection.hiddenRoles, MemberRole.OWNER);
                Collections.addAll(selection.excludedIds, state.viewerId);
                selection.maxCount = 499;
                fragment.showPicker(GroupMemberPickerFragment.newInstance(fragment.groupId, null,
                        "popo.group-admin-picker-result", selection), "popo-group-admin-picker");
                return;
            }
            case 2: {
                if (state == null || !state.canManageMute) {
                    return;
                }
                // One member at a time, shown with the time left of a mute; the owner and the
                // viewer can't be muted, and an admin can't mute another admin.
                SelectionState selection = new SelectionState(1);
                selection.detail = 3;
                selection.destination = 2;
                Collections.addAll(selection.hiddenRoles, MemberRole.OWNER);
                Collections.addAll(selection.excludedIds, state.viewerId);
                if (state.membership.role == MemberRole.ADMIN) {
                    Collections.addAll(selection.disabledRoles, MemberRole.ADMIN);
                }
                fragment.showPicker(GroupMemberPickerFragment.newInstance(fragment.groupId, null,
                        "popo.group-member-picker-result", selection), "popo-group-member-mute-picker");
                return;
            }
            default:
                if (session == null) {
                    fragment.loadGroup();
                    return;
                }
                try {
                    session.commitSession();
                } catch (ProtocolException ignored) {
                    // A closed session shows its error through the listener already.
                }
                return;
        }
    }
}

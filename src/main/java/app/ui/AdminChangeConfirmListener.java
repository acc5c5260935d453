package app.ui;

import android.content.DialogInterface;

import java.util.List;

/**
 * OK of the dialog that confirms taking admin rights away, after the admin picker returned:
 * applies the picked promotions and removals.
 */
public final class AdminChangeConfirmListener implements DialogInterface.OnClickListener {
    public final GroupSettingsFragment fragment;
    public final List promoteIds;
    public final List demoteIds;

    public AdminChangeConfirmListener(GroupSettingsFragment fragment, List promoteIds, List demoteIds) {
        this.fragment = fragment;
        this.promoteIds = promoteIds;
        this.demoteIds = demoteIds;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.applyPickedAdmins(promoteIds, demoteIds);
    }
}

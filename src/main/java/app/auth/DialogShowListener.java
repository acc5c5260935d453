/*
 * Finishes setting up an alert dialog once it is shown, because its buttons can only be reached by
 * then. Kind 0 takes over the positive and neutral buttons of a profile dialog. Any other kind
 * recolours the positive button of a group info dialog.
 */
package app.auth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.ui.GroupInfoFragment;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int kind;
    public final Fragment owner;
    public final Dialog dialog;

    public DialogShowListener(Fragment owner, Dialog dialog, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        switch (this.kind) {
        case 0: {
            ProfileFragment fragment = (ProfileFragment) this.owner;
            androidx.appcompat.app.AlertDialog alertDialog = (androidx.appcompat.app.AlertDialog) this.dialog;
            // Setting click listeners on the buttons here replaces the dialog's own handlers.
            // Tapping these buttons then runs ProfileClickListener kinds 2 and 3 without the
            // dialog dismissing itself.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ProfileClickListener(fragment, 2));
            alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new ProfileClickListener(fragment, 3));
            return;
        }
        default: {
            GroupInfoFragment fragment = (GroupInfoFragment) this.owner;
            ((AlertDialog) this.dialog).getButton(-1).setTextColor(ContextCompat.getColor(fragment.requireContext(), 2131099761));
            return;
        }
        }
    }
}

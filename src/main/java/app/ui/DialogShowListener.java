/*
 * Styles a profile dialog once it appears by colouring its positive button with the app accent
 * colour. It has to run after the dialog is shown, because the button does not exist before.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.core.content.ContextCompat;

import com.melnobex.host.R;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final UserProfileFragment host;
    public final AlertDialog dialog;

    public DialogShowListener(UserProfileFragment fragment, AlertDialog alertDialog, int kind) {
        this.kind = kind;
        this.host = fragment;
        this.dialog = alertDialog;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        switch (kind) {
            case 0: {
                UserProfileFragment fragment = this.host;
                // Button -1 is DialogInterface.BUTTON_POSITIVE. The colour is read from the
                // fragment's context, so the fragment must still be attached.
                this.dialog.getButton(-1).setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.app_accent));
                return;
            }
            // Every other kind does the same thing as kind 0.
            default: {
                UserProfileFragment fragment = this.host;
                this.dialog.getButton(-1).setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.app_accent));
                return;
            }
        }
    }

    public final int kind;
}

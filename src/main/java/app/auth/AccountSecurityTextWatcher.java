/*
 * Keeps the account security screen's action buttons in step with what the user types: each text
 * change refreshes the save button in mode 0, or the deactivate button in any other mode. The
 * before and after callbacks do nothing for either mode, so all the work happens in onTextChanged.
 */
package app.auth;

import android.text.Editable;
import android.text.TextWatcher;

import com.melnobex.host.AccountSecurityActivity;

public final class AccountSecurityTextWatcher implements TextWatcher {
    public final int mode;
    public final AccountSecurityActivity activity;

    public AccountSecurityTextWatcher(AccountSecurityActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        int mode = this.mode;
        switch (mode) {
            case 0:
                break;
            default:
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        int mode = this.mode;
        switch (mode) {
            case 0:
                break;
            default:
        }
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // The new text and its positions are not passed on; each keystroke only triggers the
        // button refresh.
        AccountSecurityActivity activity = this.activity;
        int mode = this.mode;
        switch (mode) {
            case 0:
                int saveMode = AccountSecurityActivity.DEFAULT_MODE;
                ((AccountSecurityActivity)activity).updateSaveButton();
                return;
            default:
                int deactivateMode = AccountSecurityActivity.DEFAULT_MODE;
                ((AccountSecurityActivity)activity).updateDeactivateButton();
                return;
        }
    }
}

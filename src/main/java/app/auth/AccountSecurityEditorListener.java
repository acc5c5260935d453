/*
 * Lets the keyboard's done action submit an account security form, but only when the activity
 * reports the input as valid. Kind 0 covers the password form and any other kind covers the
 * deactivation form.
 */
package app.auth;

import android.view.KeyEvent;
import android.widget.TextView;

import com.melnobex.host.AccountSecurityActivity;

public final class AccountSecurityEditorListener implements TextView.OnEditorActionListener {
    public final int kind;
    public final AccountSecurityActivity activity;

    public AccountSecurityEditorListener(AccountSecurityActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Stays false unless a submit happens, so the keyboard's default handling still runs for
        // other actions or invalid input. For example, pressing done on an incomplete password
        // form returns false and submits nothing.
        boolean handled = false;
        AccountSecurityActivity activity = this.activity;
        switch (this.kind) {
            case 0: {
                // 6 is EditorInfo.IME_ACTION_DONE
                if (actionId == 6) {
                    if (activity.isFormValid()) {
                        activity.submitPasswordChange();
                        handled = true;
                    }
                }
                return handled;
            }
            default: {
                if (actionId == 6) {
                    if (activity.isDeactivateInputValid()) {
                        activity.submitDeactivation();
                        handled = true;
                    }
                }
                return handled;
            }
        }
    }
}

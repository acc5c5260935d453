/*
 * Delivers the outcome of an account request to the account security screen: mode 0 handles one
 * flow and any other mode handles deactivation, which also resets the deactivate input and button.
 * Both methods do nothing once the activity is finishing. Each success path sets result code -1
 * and finishes the activity, so the caller learns the outcome through its activity result.
 */
package app.auth;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.melnobex.host.AccountSecurityActivity;

public final class AccountSecurityCallback implements ResultCallback {
    public final int mode;
    public final AccountSecurityActivity activity;

    public AccountSecurityCallback(AccountSecurityActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onError(ApiException apiException) {
        int mode = this.mode;
        switch (mode) {
            case 0:
                AccountSecurityActivity activity = this.activity;
                if (!((AccountSecurityActivity)activity).isFinishing()) {
                    ((AccountSecurityActivity)activity).setBusy(false);
                    AccountSecurityActivity.showError(activity, apiException);
                }
                return;
            default:
                AccountSecurityActivity activity2 = this.activity;
                // The in-progress state is undone first: submitting is cleared, the input is
                // re-enabled and the button label is reset from a string resource. Only then does
                // updateDeactivateButton recompute the button, and the error is shown last.
                if (!((AccountSecurityActivity)activity2).isFinishing()) {
                    ((AccountSecurityActivity)activity2).submitting = false;
                    ((AccountSecurityActivity)activity2).deactivateInput.setEnabled(true);
                    ((AccountSecurityActivity)activity2).deactivateButton.setText(2131820593);
                    ((AccountSecurityActivity)activity2).updateDeactivateButton();
                    AccountSecurityActivity.showError(activity2, apiException);
                }
                return;
        }
    }

    @Override
    public final void onResult(Object o) {
        int mode = this.mode;
        switch (mode) {
            case 0:
                Void result = (Void)o;
                Activity activity = this.activity;
                if (!((Activity)activity).isFinishing()) {
                    // Mode 0 reports success with a short toast from a string resource before
                    // finishing, and returns no extras.
                    Toast.makeText(activity, (int)2131820691, 0).show();
                    ((Activity)activity).setResult(-1);
                    ((Activity)activity).finish();
                }
                return;
            default:
                Void result2 = (Void)o;
                Activity activity2 = this.activity;
                if (!((Activity)activity2).isFinishing()) {
                    // The account_deactivated extra set to true lets the caller tell a
                    // deactivation apart from the mode 0 result, which carries no intent.
                    Intent intent = new Intent().putExtra("account_deactivated", true);
                    ((Activity)activity2).setResult(-1, intent);
                    ((Activity)activity2).finish();
                }
                return;
        }
    }
}

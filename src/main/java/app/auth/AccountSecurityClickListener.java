/*
 * Routes a click on an account security screen to one of that activity's actions, picked by the
 * kind given at construction. Kinds 0 and 2 close the activity, 1 submits the password change, and
 * any other value submits deactivation.
 */
package app.auth;

import android.view.View;

import com.melnobex.host.AccountSecurityActivity;

public final class AccountSecurityClickListener implements View.OnClickListener {
    public final int kind;
    public final AccountSecurityActivity activity;

    public AccountSecurityClickListener(AccountSecurityActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AccountSecurityActivity activity = this.activity;
        switch (this.kind) {
            case 0: {
                activity.finish();
                return;
            }
            case 1: {
                activity.submitPasswordChange();
                return;
            }
            case 2: {
                activity.finish();
                return;
            }
            default: {
                activity.submitDeactivation();
                return;
            }
        }
    }
}

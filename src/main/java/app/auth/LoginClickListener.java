package app.auth;

import android.content.Intent;
import android.view.View;

import com.melnobex.host.LoginActivity;

public final class LoginClickListener implements View.OnClickListener {

    public final int mode;
    public final LoginActivity activity;

    public LoginClickListener(LoginActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                activity.submit();
                return;
            case 1:
                if (activity.submitting) {
                    return;
                }
                if (activity.registerMode || (activity.userState != null && activity.userState.registerEnabled)) {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    intent.putExtra("register", !activity.registerMode);
                    activity.startActivity(intent);
                    activity.finish();
                }
                return;
            default:
                LoginActivity.requestVerification(activity);
                return;
        }
    }
}

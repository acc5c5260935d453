package app.auth;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.melnobex.host.LoginActivity;

public final class LoginEditorActionListener implements TextView.OnEditorActionListener {

    public final int mode;
    public final LoginActivity activity;

    public LoginEditorActionListener(LoginActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (mode) {
            case 0:
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    activity.passwordInput.requestFocus();
                    return true;
                }
                return false;
            case 1:
                if (activity.isCaptchaEnabled() && actionId == EditorInfo.IME_ACTION_NEXT) {
                    activity.extraInput.requestFocus();
                    return true;
                }
                if (!activity.isCaptchaEnabled() && actionId == EditorInfo.IME_ACTION_DONE) {
                    activity.submit();
                    return true;
                }
                return false;
            default:
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    activity.submit();
                    return true;
                }
                return false;
        }
    }
}

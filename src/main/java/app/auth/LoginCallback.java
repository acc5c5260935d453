package app.auth;

import android.content.Intent;
import android.graphics.Bitmap;

import com.melnobex.host.LoginActivity;
import com.melnobex.host.MainActivity;

public final class LoginCallback implements ResultCallback {

    public final int mode;
    public final LoginActivity activity;

    public LoginCallback(LoginActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onResult(Object result) {
        switch (mode) {
            case 0:
                AuthConfig config = (AuthConfig) result;
                if (!activity.isFinishing()) {
                    activity.userState = config;
                    activity.updateUi();
                    if (activity.isCaptchaEnabled()) {
                        LoginActivity.requestVerification(activity);
                    }
                }
                return;
            case 1:
                Bitmap bitmap = (Bitmap) result;
                if (!activity.isFinishing()) {
                    activity.captchaView.setImageBitmap(bitmap);
                }
                return;
            default:
                Session session = (Session) result;
                if (!activity.isFinishing()) {
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    activity.finish();
                }
                return;
        }
    }

    @Override
    public final void onError(ApiException error) {
        switch (mode) {
            case 0:
                String details = error.getMessage();
                activity.showError(details);
                activity.updateSubmitEnabled();
                return;
            case 1:
                String message = error.getMessage();
                activity.showError(message);
                return;
            default:
                if (!activity.isFinishing()) {
                    if (activity.registerMode && error.code == 3004) {
                        activity.userState = activity.authRepository.loadCachedConfig();
                        activity.updateUi();
                    }
                    activity.setSubmitting(false);
                    String errorMsg = error.getMessage();
                    activity.showError(errorMsg);
                    if (activity.isCaptchaEnabled()) {
                        LoginActivity.requestVerification(activity);
                    }
                }
                return;
        }
    }
}

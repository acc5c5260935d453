/*
 * Drives a screen that switches between login and registration. onCreate leaves early if the
 * privacy-consent check returns false. Otherwise it reads the mode from the intent, binds views
 * and listeners, calls updateUi and starts an async request through authRepository. userState
 * starts null, and while it is null the code row stays hidden, the title has no app name and
 * submit stays disabled. updateUi sets labels, visibility and IME actions from registerMode and
 * userState. It and setSubmitting both end by calling updateSubmitEnabled, which recomputes
 * whether the submit button may be pressed.
 */
package com.melnobex.host;

import app.ui.WindowStyle;

import android.os.Bundle;
import app.auth.PrivacyConsent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.base.BaseActivity;

import app.auth.AccountTask;
import app.auth.AuthConfig;
import app.auth.AuthTask;
import app.auth.EditTextWatcher;
import app.auth.HostApiClient;
import app.auth.LoginCallback;
import app.auth.LoginClickListener;
import app.auth.LoginEditorActionListener;
import app.auth.LoginSessionManager;
import app.auth.PaddingInsetsListener;
import app.auth.ViewClickListener;

import java.util.WeakHashMap;

public final class LoginActivity extends BaseActivity {

    public TextView titleView;
    public EditText accountInput;
    public EditText passwordInput;
    public EditText extraInput;
    public LinearLayout codeRow;
    public ImageView captchaView;
    public TextView errorText;
    public Button submitButton;
    public TextView switchModeText;
    /**
     * The single client used for the config request, code requests and login or registration.
     */
    public HostApiClient authRepository;

    public boolean registerMode;
    /**
     * True while a login or registration request is in flight; updateSubmitEnabled keeps the
     * button disabled during that time.
     */
    public boolean submitting;
    public AuthConfig userState;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowStyle.applyWindowColor(this, 2131099750);
        // Returning here skips setContentView, so none of the view fields get assigned.
        if (!PrivacyConsent.requireConsent(this)) {
            return;
        }
        registerMode = getIntent().getBooleanExtra("register", false);
        authRepository = LoginSessionManager.getInstance(this).sessionStore;
        setContentView(2131558432);
        View root = findViewById(2131361874);
        int left = root.getPaddingLeft();
        int top = root.getPaddingTop();
        int right = root.getPaddingRight();
        int bottom = root.getPaddingBottom();
        // The layout's own padding values are passed to the insets listener, and
        // requestApplyInsets makes it run once right away.
        PaddingInsetsListener insetsListener = new PaddingInsetsListener(left, top, right, bottom, 1);
        ViewCompat.setOnApplyWindowInsetsListener(root, insetsListener);
        ViewCompat.requestApplyInsets(root);
        titleView = findViewById(2131361867);
        accountInput = findViewById(2131361877);
        passwordInput = findViewById(2131361872);
        extraInput = findViewById(2131361868);
        codeRow = findViewById(2131361870);
        captchaView = findViewById(2131361869);
        // Clips the code image to its background's outline, so the image takes the background's
        // shape.
        captchaView.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        captchaView.setClipToOutline(true);
        errorText = findViewById(2131361871);
        submitButton = findViewById(2131361875);
        switchModeText = findViewById(2131361876);
        View closeButton = findViewById(2131361873);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(new ViewClickListener(2, this));
        // One watcher instance is shared by all three fields.
        EditTextWatcher onTextChanged = new EditTextWatcher(1, this);
        accountInput.addTextChangedListener(onTextChanged);
        passwordInput.addTextChangedListener(onTextChanged);
        extraInput.addTextChangedListener(onTextChanged);
        submitButton.setOnClickListener(new LoginClickListener(this, 0));
        switchModeText.setOnClickListener(new LoginClickListener(this, 1));
        captchaView.setOnClickListener(new LoginClickListener(this, 2));
        accountInput.setOnEditorActionListener(new LoginEditorActionListener(this, 0));
        passwordInput.setOnEditorActionListener(new LoginEditorActionListener(this, 1));
        extraInput.setOnEditorActionListener(new LoginEditorActionListener(this, 2));
        // Runs while userState is still null, so the screen starts with submit disabled and the
        // code row hidden.
        updateUi();
        authRepository.runAsync(new LoginCallback(this, 0), new AuthTask(authRepository, 1));
    }

    public final void updateUi() {
        // The app name is appended only once userState is set.
        titleView.setText((registerMode ? "\u6ce8\u518c" : "\u767b\u5f55") + (userState == null ? "" : userState.appName));
        submitButton.setText(registerMode ? 2131821323 : 2131820667);
        switchModeText.setText(registerMode ? 2131821345 : 2131821346);
        // 0 is the value of View.VISIBLE.
        int visible = 0;
        // The switch-mode text is hidden only in login mode while registration is closed.
        boolean show = (userState == null || !userState.registerEnabled) && !registerMode;
        // For example, in register mode the text is always shown so the user can switch back to
        // login.
        switchModeText.setVisibility(show ? View.GONE : View.VISIBLE);
        codeRow.setVisibility(isCaptchaEnabled() ? visible : View.GONE);
        String actionLabel = getString(registerMode ? 2131821323 : 2131820667);
        // When a code is required, the password field's action moves on to the code field;
        // otherwise the password field's Done action carries the submit label.
        if (isCaptchaEnabled()) {
            passwordInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            passwordInput.setImeActionLabel(null, EditorInfo.IME_ACTION_NONE);
        } else {
            passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            passwordInput.setImeActionLabel(actionLabel, EditorInfo.IME_ACTION_DONE);
        }
        extraInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        extraInput.setImeActionLabel(actionLabel, EditorInfo.IME_ACTION_DONE);
        // Restart the keyboard so the changed IME action takes effect on the focused field.
        View focus = getCurrentFocus();
        if (focus == passwordInput || focus == extraInput) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService("input_method");
            if (inputMethodManager != null) {
                inputMethodManager.restartInput(focus);
            }
        }
        // Register mode with registration closed shows an error, and updateSubmitEnabled then
        // keeps submit disabled.
        if (registerMode && userState != null && !userState.registerEnabled) {
            showError("\u6682\u672a\u5f00\u653e\u6ce8\u518c");
        }
        updateSubmitEnabled();
    }

    /**
     * Skipped when no code is required or the activity is finishing. The old code entry is cleared
     * before a new code is fetched for the current mode.
     */
    public static void requestVerification(LoginActivity activity) {
        if (!activity.isCaptchaEnabled()) return;
        if (activity.isFinishing()) return;
        activity.extraInput.setText("");
        HostApiClient client = activity.authRepository;
        String mode = activity.registerMode ? "register" : "login";
        client.runAsync(new LoginCallback(activity, 1), new AccountTask(client, mode, 0));
    }

    /**
     * Guards against double submission: it returns if the config hasn't loaded or the button is
     * disabled. Account and code are trimmed but the password is not, so spaces in a password are
     * kept. setSubmitting(true) disables the button before the request starts.
     */
    public final void submit() {
        if (userState == null) return;
        if (!submitButton.isEnabled()) return;
        String account = accountInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        String extraCode = extraInput.getText().toString().trim();
        setSubmitting(true);
        LoginCallback callback = new LoginCallback(this, 2);
        if (registerMode) {
            authRepository.login("/app/auth/register", account, password, extraCode, callback);
        } else {
            authRepository.login("/app/auth/login", account, password, extraCode, callback);
        }
    }

    // Whether the code row is shown and its input is required for the current mode.
    public final boolean isCaptchaEnabled() {
        if (userState == null) return false;
        // Registration that is closed never requires a code, whatever registerCaptcha says.
        if (registerMode && !userState.registerEnabled) return false;
        return registerMode ? userState.registerCaptcha : userState.loginCaptcha;
    }

    public final void setSubmitting(boolean value) {
        submitting = value;
        updateSubmitEnabled();
        // While submitting, the button shows an in-progress label for the mode. Disabling the
        // switch and code views keeps the mode and code from changing mid-request.
        int label = value
                ? (registerMode ? 2131821324 : 2131820666)
                : (registerMode ? 2131821323 : 2131820667);
        submitButton.setText(label);
        switchModeText.setEnabled(!value);
        captchaView.setEnabled(!value);
    }

    public final void showError(String message) {
        // A null or empty message falls back to a generic string resource.
        String text = message == null || message.isEmpty() ? getString(2131820596) : message;
        errorText.setText(text);
        errorText.setVisibility(View.VISIBLE);
    }

    public final void updateSubmitEnabled() {
        // For example, in login mode with a code required, an account of only spaces trims to
        // empty and keeps the button disabled, as does an empty code field.
        boolean ready = userState != null
                && !submitting
                && (!registerMode || userState.registerEnabled)
                && !accountInput.getText().toString().trim().isEmpty()
                && passwordInput.getText().length() > 0
                && (!isCaptchaEnabled() || !extraInput.getText().toString().trim().isEmpty());
        submitButton.setEnabled(ready);
    }

    public static final int DEFAULT_FLAG = 0;
}

/*
 * Serves two screens, chosen by the "mode" intent extra: account deactivation when it equals
 * "deactivate", and password change otherwise. Only the views of the chosen screen are looked up,
 * so the other screen's fields stay null; the validation and button-update methods check for null
 * so they can run in either mode. Each submit path checks the submitting flag and the input, locks
 * the inputs, then passes a call object and an AccountSecurityCallback to the session's
 * HostApiClient.runAsync. showError puts a failure message on screen.
 */
package com.melnobex.host;

import app.ui.WindowStyle;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.base.BaseActivity;

import app.auth.AccountSecurityCallback;
import app.auth.AccountSecurityClickListener;
import app.auth.AccountSecurityEditorListener;
import app.auth.AccountSecurityTextWatcher;
import app.auth.AccountTask;
import app.auth.ApiException;
import app.auth.HostApiClient;
import app.auth.LoginSessionManager;
import app.auth.PaddingInsetsListener;
import app.auth.PasswordChangeCall;

import java.util.WeakHashMap;

public final class AccountSecurityActivity extends BaseActivity {
    public static final int DEFAULT_MODE;
    public EditText oldPasswordInput;
    public EditText newPasswordInput;
    public EditText confirmPasswordInput;
    public TextView actionText;
    public TextView errorText;
    public EditText deactivateInput;
    public TextView deactivateButton;
    /**
     * Blocks a second submission while a request runs and keeps the action buttons disabled
     * meanwhile.
     */
    public boolean submitting;
    public HostApiClient accountService;

    static {
        DEFAULT_MODE = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowStyle.applyWindowColor(this, 2131099750);
        // The client comes from the login session and is used by both submit methods.
        accountService = LoginSessionManager.getInstance(this).sessionStore;
        if ("deactivate".equals(getIntent().getStringExtra("mode"))) {
            setContentView(2131558428);
            HostPageHeaderView header = findViewById(2131361832);
            header.getBackButton().setOnClickListener(new AccountSecurityClickListener(this, 2));
            deactivateInput = findViewById(2131361895);
            deactivateButton = findViewById(2131361894);
            errorText = findViewById(2131361831);
            deactivateInput.addTextChangedListener(new AccountSecurityTextWatcher(this, 1));
            deactivateInput.setOnEditorActionListener(new AccountSecurityEditorListener(this, 1));
            deactivateButton.setOnClickListener(new AccountSecurityClickListener(this, 3));
            updateDeactivateButton();
        } else {
            setContentView(2131558431);
            HostPageHeaderView header = findViewById(2131361832);
            header.getBackButton().setOnClickListener(new AccountSecurityClickListener(this, 0));
            oldPasswordInput = findViewById(2131362043);
            newPasswordInput = findViewById(2131362044);
            confirmPasswordInput = findViewById(2131362042);
            actionText = header.getActionTextView();
            errorText = findViewById(2131361831);
            AccountSecurityTextWatcher watcher = new AccountSecurityTextWatcher(this, 0);
            oldPasswordInput.addTextChangedListener(watcher);
            newPasswordInput.addTextChangedListener(watcher);
            confirmPasswordInput.addTextChangedListener(watcher);
            confirmPasswordInput.setOnEditorActionListener(new AccountSecurityEditorListener(this, 0));
            actionText.setOnClickListener(new AccountSecurityClickListener(this, 1));
            updateSaveButton();
        }
        // The root's layout padding is read before the insets listener is installed, so the
        // listener receives the original values; requestApplyInsets asks for a first insets pass
        // right away.
        View root = findViewById(2131361833);
        int left = root.getPaddingLeft();
        int top = root.getPaddingTop();
        int right = root.getPaddingRight();
        int bottom = root.getPaddingBottom();
        PaddingInsetsListener paddingListener = new PaddingInsetsListener(left, top, right, bottom, 0);
        ViewCompat.setOnApplyWindowInsetsListener(root, paddingListener);
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * Requires a non-empty old password, a new password of at least 6 characters, and a
     * confirmation that matches exactly. For example, new and confirm both "abc12" fail on length
     * 5. Always false in deactivation mode, because oldPasswordInput is null there.
     */
    public final boolean isFormValid() {
        if (oldPasswordInput == null) {
            return false;
        }
        return !oldPasswordInput.getText().toString().isEmpty()
                && newPasswordInput.getText().length() >= 6
                && newPasswordInput.getText().toString().equals(confirmPasswordInput.getText().toString());
    }

    public final void updateSaveButton() {
        if (actionText == null) {
            return;
        }
        boolean equal = newPasswordInput.getText().toString()
                .equals(confirmPasswordInput.getText().toString());
        // The mismatch error is raised only once the confirmation has text, so an untouched empty
        // field shows no error.
        if (!confirmPasswordInput.getText().toString().isEmpty() && !equal) {
            confirmPasswordInput.setError(getString(2131820693));
        }
        actionText.setEnabled(!submitting && isFormValid());
    }

    /**
     * Works only on the password screen, since it touches the password fields. Setting the flag
     * before updateSaveButton keeps the save action disabled while busy.
     */
    public final void setBusy(boolean busy) {
        submitting = busy;
        oldPasswordInput.setEnabled(!busy);
        newPasswordInput.setEnabled(!busy);
        confirmPasswordInput.setEnabled(!busy);
        actionText.setText(busy ? 2131820591 : 2131820592);
        updateSaveButton();
    }

    public final void submitPasswordChange() {
        if (submitting || !isFormValid()) {
            return;
        }
        setBusy(true);
        HostApiClient service = accountService;
        // Text is read before the async call starts. The confirmation is not sent, because
        // isFormValid has already required it to equal the new password.
        String oldPassword = oldPasswordInput.getText().toString();
        String newPassword = newPasswordInput.getText().toString();
        AccountSecurityCallback callback = new AccountSecurityCallback(this, 0);
        service.runAsync(callback, new PasswordChangeCall(service, oldPassword, newPassword));
    }

    public final boolean isDeactivateInputValid() {
        return deactivateInput != null && !deactivateInput.getText().toString().isEmpty();
    }

    public final void updateDeactivateButton() {
        if (deactivateButton == null) {
            return;
        }
        deactivateButton.setEnabled(!submitting && isDeactivateInputValid());
        // The alpha shows the state: 1.0 when enabled, 0.55 when disabled.
        deactivateButton.setAlpha(deactivateButton.isEnabled() ? 1.0F : 0.55F);
    }

    public final void submitDeactivation() {
        if (submitting || !isDeactivateInputValid()) {
            return;
        }
        // Locks the screen directly instead of through setBusy, which would dereference the
        // password fields that are null in this mode.
        submitting = true;
        deactivateInput.setEnabled(false);
        deactivateButton.setText(2131820606);
        updateDeactivateButton();
        HostApiClient service = accountService;
        String confirmation = deactivateInput.getText().toString();
        AccountSecurityCallback callback = new AccountSecurityCallback(this, 1);
        service.runAsync(callback, new AccountTask(service, confirmation, 3));
    }

    public static void showError(AccountSecurityActivity activity, ApiException error) {
        String message = error.getMessage();
        // A null or empty error message falls back to a generic string; visibility 0 is
        // View.VISIBLE.
        activity.errorText.setText(message == null || message.isEmpty() ? activity.getString(2131820571) : message);
        activity.errorText.setVisibility(0);
    }
}

package app.auth;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.base.BaseActivity;

import com.melnobex.host.R;

/**
 * The privacy consent gate. Nothing that talks to the server or to push may run before the user has
 * accepted the privacy policy: HostApplication skips its start-up work, and the entry screens
 * (LoginActivity, MainActivity, ShareActivity) show the consent dialog instead of their content.
 * Acceptance is stored as a policy version in the "host_privacy" preferences; DialogClickListener and
 * PrivacyPolicyClickListener write it, PolicyDialogClickListener removes it on withdrawal.
 */
public final class PrivacyConsent {
    /** Policy version the current build asks the user to accept; an older stored version counts as none. */
    public static final int POLICY_VERSION = 2;

    private PrivacyConsent() {
    }

    /**
     * True when the user has accepted the current policy version.
     */
    public static boolean hasConsent(Context context) {
        return context.getSharedPreferences("host_privacy", 0).getInt("xiaomi_accepted_version", 0) >= POLICY_VERSION;
    }

    /**
     * Returns true when consent is already given. Otherwise shows the non-cancelable consent dialog
     * and returns false, and the caller leaves onCreate without content: declining finishes the
     * activity, accepting stores consent and recreates it, and the policy link in the message opens
     * PrivacyPolicyActivity.
     */
    public static boolean requireConsent(BaseActivity activity) {
        if (hasConsent(activity)) {
            return true;
        }
        String link = activity.getString(R.string.privacy_consent_policy_link);
        String text = activity.getString(R.string.privacy_consent_message);
        SpannableString message = new SpannableString(text);
        int start = text.indexOf(link);
        if (start >= 0) {
            message.setSpan(new PrivacyLinkSpan(activity), start, start + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.privacy_consent_title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(R.string.privacy_consent_decline, new DialogClickListener(activity, 0))
                .setPositiveButton(R.string.privacy_consent_accept, new DialogClickListener(activity, 1))
                .show();
        // The link span only reacts to taps once the message view moves through links.
        TextView messageView = dialog.findViewById(android.R.id.message);
        if (messageView != null) {
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return false;
    }
}

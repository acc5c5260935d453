/*
 * Dispatches clicks on the profile screen and its contact dialog by kind. Kinds 0 and 1 launch the
 * account security activity in password or deactivate mode through a launcher whose result
 * ProfileResultHandler handles. Kinds 2 and 3 start dialer and mail intents through
 * startActivitySafely. Kind 4 opens the avatar editor for a result, and 5 shows the QR code
 * screen. Kinds 6, 7 and any higher value open plain screens without expecting a result.
 */
package app.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;

import com.melnobex.host.AccountSecurityActivity;
import com.melnobex.host.AppearanceActivity;
import com.melnobex.host.AvatarActivity;
import com.melnobex.host.MyQrCodeActivity;
import com.melnobex.host.PrivacyPolicyActivity;
import com.melnobex.host.StorageActivity;

public final class ProfileClickListener implements View.OnClickListener {
    public final int kind;
    public final ProfileFragment owner;

    public ProfileClickListener(ProfileFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        ProfileFragment fragment = this.owner;
        switch (this.kind) {
            case 0: {
                // The result returns to ProfileResultHandler kind 1, which signs out when the
                // activity reports that the account was deactivated.
                ActivityResultLauncher<Intent> launcher = fragment.accountSecurityLauncher;
                Context context = fragment.requireContext();
                launcher.launch(new Intent(context, AccountSecurityActivity.class).putExtra("mode", "password"));
                return;
            }

            case 1: {
                ActivityResultLauncher<Intent> launcher = fragment.accountSecurityLauncher;
                Context context = fragment.requireContext();
                launcher.launch(new Intent(context, AccountSecurityActivity.class).putExtra("mode", "deactivate"));
                return;
            }

            case 2: {
                fragment.startActivitySafely(new Intent("android.intent.action.DIAL", Uri.parse("tel:5550100")));
                return;
            }

            case 3: {
                fragment.startActivitySafely(new Intent("android.intent.action.SENDTO", Uri.parse("mailto:support@mail.example")));
                return;
            }

            case 4: {
                // Uses the avatar launcher so the chosen avatar comes back through
                // ProfileResultHandler's default branch, which updates the profile and the views.
                ActivityResultLauncher<Intent> launcher = fragment.avatarLauncher;
                Context context = fragment.requireContext();
                User profile = fragment.profile;
                String nickname = profile.nickname;
                launcher.launch(new Intent(context, AvatarActivity.class).putExtra("nickname", nickname).putExtra("avatar", profile.avatar));
                return;
            }

            case 5: {
                // The QR screen is given the username, so an empty username only shows a toast and
                // opens nothing.
                if (fragment.profile.username.isEmpty()) {
                    Toast.makeText(fragment.requireContext(), 2131820681, 0).show();
                    return;
                }

                Context context = fragment.requireContext();
                User profile = fragment.profile;
                String username = profile.username;
                fragment.startActivity(new Intent(context, MyQrCodeActivity.class).putExtra("username", username).putExtra("nickname", profile.nickname)
                        .putExtra("avatar", profile.avatar));
                return;
            }

            case 6: {
                fragment.startActivity(new Intent(fragment.requireContext(), AppearanceActivity.class));
                return;
            }

            case 7: {
                fragment.startActivity(new Intent(fragment.requireContext(), StorageActivity.class));
                return;
            }

            // Kind 8 is the value registered for the privacy row, but every other unmatched value
            // also lands here.
            default: {
                fragment.startActivity(new Intent(fragment.requireContext(), PrivacyPolicyActivity.class));
                return;
            }
        }
    }
}

/*
 * Holds two deferred actions for setting rows on the profile screen. Kind 0 builds a three-button
 * alert dialog whose buttons are wired later by DialogShowListener. Any other kind opens the
 * system notification settings for this app.
 */
package app.auth;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

public final class ProfileActionRunnable implements Runnable {
    public final int kind;
    public final ProfileFragment owner;

    public ProfileActionRunnable(ProfileFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ProfileFragment fragment = this.owner;
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext());
                builder.setTitle(2131820662);
                builder.setMessage(2131820663);
                AlertDialog.Builder negativeBuilder = builder.setNegativeButton(2131820588, null);
                negativeBuilder.setNeutralButton(2131820665, null);
                // The buttons are created with null listeners because their real handlers are
                // attached in the show listener once the dialog exists.
                Dialog dialog = negativeBuilder.setPositiveButton(2131820664, null).create();
                dialog.setOnShowListener(new DialogShowListener(fragment, dialog, 0));
                dialog.show();
                return;
            }

            default: {
                ProfileFragment fragment = this.owner;
                Intent intent;
                // API level 26 and later have a per-app notification settings screen keyed by
                // package name. Older releases fall back to the app details page, addressed by a
                // package: URI. Going through startActivitySafely turns a missing settings screen
                // into a toast.
                if (Build.VERSION.SDK_INT >= 26) {
                    intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent = intent.putExtra("android.provider.extra.APP_PACKAGE", fragment.requireContext().getPackageName());
                } else {
                    intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + fragment.requireContext().getPackageName()));
                }

                fragment.startActivitySafely(intent);
                return;
            }
        }
    }
}

/*
 * Handles a dialog button for any BaseActivity. Mode 0 closes the activity. Any other mode records
 * privacy acceptance as version 2 in the host_privacy preferences, queues push startup when
 * consent is present, and then recreates the activity.
 */
package app.auth;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.base.BaseActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final BaseActivity owner;

    public DialogClickListener(BaseActivity owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int mode = this.mode;
        switch (mode) {
            case 0:
                BaseActivity activity = this.owner;
                activity.finish();
                return;
            default:
                BaseActivity activity2 = this.owner;
                SharedPreferences prefs = ((BaseActivity)activity2).getSharedPreferences("host_privacy", 0);
                SharedPreferences.Editor editor = prefs.edit();
                int version = 2;
                // apply updates the in-memory preferences at once and writes to disk later.
                // PrivacyPolicyClickListener writes the same key and value, so the two must change
                // together.
                editor.putInt("xiaomi_accepted_version", version).apply();
                LoginSessionManager manager = LoginSessionManager.getInstance(activity2);
                PushManager pushManager = manager.messageStore;
                // Push setup is queued only when the consent is now on record for the app.
                boolean enabled = PrivacyConsent.hasConsent(((PushManager)pushManager).app);
                if (enabled) {
                    StartupTask listener = new StartupTask(pushManager, 0);
                    ((PushManager)pushManager).runOnMainThread(listener);
                }
                ((BaseActivity)activity2).recreate();
                return;
        }
    }
}

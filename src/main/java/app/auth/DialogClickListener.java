package app.auth;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.media.session.PushAvailability;

import app.base.PrivacyActivity;

/**
 * Mode 0 declines by closing the activity. Any other mode records acceptance, starts push setup
 * when available, then recreates the activity.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final PrivacyActivity owner;

    public DialogClickListener(PrivacyActivity owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int mode = this.mode;
        switch (mode) {
            case 0:
                PrivacyActivity activity = this.owner;
                activity.finish();
                return;
            default:
                PrivacyActivity activity2 = this.owner;
                SharedPreferences prefs = ((PrivacyActivity)activity2).getSharedPreferences("host_privacy", 0);
                SharedPreferences.Editor editor = prefs.edit();
                // PrivacyPolicyClickListener mode 3 writes the same key and value; keep them in
                // step.
                int version = 2;
                editor.putInt("xiaomi_accepted_version", version).apply();
                LoginSessionManager manager = LoginSessionManager.getInstance(activity2);
                PushManager pushManager = manager.messageStore;
                // Push setup is queued only when PushAvailability reports it for the app.
                boolean enabled = PushAvailability.isAvailable(((PushManager)pushManager).app);
                if (enabled) {
                    GestureListener listener = new GestureListener(pushManager, 0);
                    ((PushManager)pushManager).runOnMainThread(listener);
                }
                ((PrivacyActivity)activity2).recreate();
                return;
        }
    }
}

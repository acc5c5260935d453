/*
 * Handles the buttons of the privacy policy screen by mode. Mode 0 closes it, and modes 1 and 2
 * start the screen again with the collected or shared document extra. Mode 3 accepts the policy
 * and moves on to the main screen, and any other mode asks for confirmation before withdrawing.
 * Acceptance writes the same preference key and version 2 as DialogClickListener, so the two must
 * stay in step.
 */
package app.auth;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.melnobex.host.MainActivity;
import com.melnobex.host.PrivacyPolicyActivity;

import androidx.appcompat.app.AlertDialog;

public final class PrivacyPolicyClickListener implements View.OnClickListener {
    public final int mode;
    public final PrivacyPolicyActivity activity;

    public PrivacyPolicyClickListener(PrivacyPolicyActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        PrivacyPolicyActivity activity = this.activity;
        int mode = this.mode;
        switch (mode) {
            case 0:
                int closeFlag = PrivacyPolicyActivity.DEFAULT_FLAG;
                ((PrivacyPolicyActivity)activity).finish();
                return;
            case 1:
                int collectedFlag = PrivacyPolicyActivity.DEFAULT_FLAG;
                ((PrivacyPolicyActivity)activity).getClass();
                // The document extra is the only thing that sets these launches apart from the
                // plain one in PrivacyLinkSpan.
                Intent intent = new Intent(activity, PrivacyPolicyActivity.class).putExtra("document", "collected");
                ((PrivacyPolicyActivity)activity).startActivity(intent);
                return;
            case 2:
                int sharedFlag = PrivacyPolicyActivity.DEFAULT_FLAG;
                ((PrivacyPolicyActivity)activity).getClass();
                Intent intent2 = new Intent(activity, PrivacyPolicyActivity.class).putExtra("document", "shared");
                ((PrivacyPolicyActivity)activity).startActivity(intent2);
                return;
            case 3:
                int acceptFlag = PrivacyPolicyActivity.DEFAULT_FLAG;
                ((PrivacyPolicyActivity)activity).getClass();
                ((PrivacyPolicyActivity)activity).getSharedPreferences("host_privacy", 0).edit().putInt("xiaomi_accepted_version", 2).apply();
                LoginSessionManager manager = LoginSessionManager.getInstance(activity);
                PushManager pushManager = manager.messageStore;
                boolean availability = PrivacyConsent.hasConsent(((PushManager)pushManager).app);
                // Push setup is queued only when the consent is now on record for the app.
                if (availability) {
                    StartupTask listener = new StartupTask(pushManager, 0);
                    ((PushManager)pushManager).runOnMainThread(listener);
                }
                // The main screen is started with intent flags 268468224, and this screen is
                // finished right after, so this instance does not stay on the back stack after
                // acceptance.
                Intent intent3 = new Intent(activity, MainActivity.class).addFlags(268468224);
                ((PrivacyPolicyActivity)activity).startActivity(intent3);
                ((PrivacyPolicyActivity)activity).finish();
                return;
            default:
                int withdrawFlag = PrivacyPolicyActivity.DEFAULT_FLAG;
                ((PrivacyPolicyActivity)activity).getClass();
                // Withdrawal needs confirmation. The negative button has no listener and only
                // closes the dialog, while the positive button hands the activity to
                // PolicyDialogClickListener in mode 0.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                CharSequence title = activity.getText(2131821319);
                dialogBuilder.setTitle(title);
                CharSequence message = activity.getText(2131821321);
                dialogBuilder.setMessage(message);
                int cancelRes = 2131820588;
                int confirmRes = 2131821320;
                ((AlertDialog.Builder)dialogBuilder).setNegativeButton(cancelRes, (DialogInterface.OnClickListener)null)
                        .setPositiveButton(confirmRes, new PolicyDialogClickListener(0, activity)).create().show();
                return;
        }
    }
}

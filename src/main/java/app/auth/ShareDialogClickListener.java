/*
 * Click handler for share dialogs: mode 1 leaves the share flow for MainActivity, and every other
 * mode only finishes the ShareActivity.
 */
package app.auth;

import android.content.DialogInterface;
import android.content.Intent;

import com.melnobex.host.MainActivity;
import com.melnobex.host.ShareActivity;

public final class ShareDialogClickListener implements DialogInterface.OnClickListener {

    public final int mode;

    public final ShareActivity activity;

    public ShareDialogClickListener(ShareActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ShareActivity activity = this.activity;
        switch (mode) {
            case 0:
                activity.finish();
                return;
            case 1:
                {
                    Intent intent = new Intent(activity, MainActivity.class);
                    // CLEAR_TOP reuses a MainActivity already in the task and removes the
                    // activities above it; the share screen is finished either way.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                    activity.finish();
                    return;
                }
            default:
                activity.finish();
        }
    }
}

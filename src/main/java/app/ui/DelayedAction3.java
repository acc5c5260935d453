/*
 * Reports a failed avatar upload on a BaseAvatarCropActivity. The mode chooses between clearing
 * the processing state while keeping the screen open, and closing the screen.
 */
package app.ui;

import android.widget.Toast;

import com.melnobex.host.R;

public final class DelayedAction3 implements Runnable {
    public final int mode;
    public final BaseAvatarCropActivity activity;

    public DelayedAction3(BaseAvatarCropActivity activity, int mode) {
        this.mode = mode;
    this.activity = activity;
}

    @Override
    public final void run() {
        // Mode 0 clears processing and keeps the activity. Any other mode shows the same toast and
        // finishes the activity. Both do nothing once isAlive reports false.
        switch (this.mode) {
            case 0:
                BaseAvatarCropActivity activity1 = this.activity;
        if(activity1.isAlive()) {
            activity1.setProcessing(false);
            Toast.makeText(activity1, R.string.popo_avatar_upload_failed, Toast.LENGTH_SHORT).show();
        }
        break;
            default:
                BaseAvatarCropActivity activity2 = this.activity;
        if(activity2.isAlive()) {
            Toast.makeText(activity2, R.string.popo_avatar_upload_failed, Toast.LENGTH_SHORT).show();
            activity2.finish();
        }
        break;
        }
    }
}

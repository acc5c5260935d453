/*
 * Handles the crop screen's buttons, with the action chosen by the kind given at construction.
 * Kind 0 closes the activity, and kinds 1 and 2 turn the image a quarter turn each way. Any other
 * kind crops the image and passes the bitmap to a background task, guarded by the activity's
 * processing flag.
 */
package app.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import app.dispatch.DispatchTask;
import com.melnobex.host.R;
import com.melnobex.sdk.ui.AvatarCropView;

public final class CropClickListener implements View.OnClickListener {

    public final int kind;
    public final BaseAvatarCropActivity owner;

    public CropClickListener(BaseAvatarCropActivity cropActivity, int i) {
        this.kind = i;
        this.owner = cropActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                owner.finish();
                return;
            case 1: {
                AvatarCropView cropView = owner.cropView;
                if (cropView.hasImage()) {
                    // (turns + 3) % 4 steps back one quarter turn, 0 to 3 or 2 to 1. The scale is
                    // updated before the offset is clamped, so the clamp uses the new scale, and
                    // then the view is redrawn.
                    cropView.quarterTurns = (cropView.quarterTurns + 3) % 4;
                    cropView.updateBaseScale();
                    cropView.clampOffset();
                    cropView.invalidate();
                    return;
                }
                return;
            }
            case 2: {
                AvatarCropView cropView = owner.cropView;
                if (cropView.hasImage()) {
                    // (turns + 5) % 4 steps forward one quarter turn, 3 to 0 or 1 to 2.
                    cropView.quarterTurns = (cropView.quarterTurns + 5) % 4;
                    cropView.updateBaseScale();
                    cropView.clampOffset();
                    cropView.invalidate();
                    return;
                }
                return;
            }
            default:
                BaseAvatarCropActivity activity = owner;
                // The tap is ignored while a crop is already processing or when no image is
                // loaded.
                if (activity.processing || !activity.cropView.hasImage()) {
                    return;
                }
                Bitmap createCroppedBitmap;
                try {
                    createCroppedBitmap = activity.cropView.createCroppedBitmap();
                } catch (OutOfMemoryError e) {
                    Toast.makeText(activity, R.string.avatar_crop_failed, 0).show();
                    return;
                }
                if (createCroppedBitmap == null) {
                    Toast.makeText(activity, R.string.avatar_crop_failed, 0).show();
                    return;
                }
                // processing is set before the task is queued, so a second tap meanwhile is
                // ignored.
                activity.setProcessing(true);
                BaseAvatarCropActivity.IO_EXECUTOR.execute(new DispatchTask(activity, activity.getApplicationContext(), createCroppedBitmap, 19));
                return;
        }
    }
}

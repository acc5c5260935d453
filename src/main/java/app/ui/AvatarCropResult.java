package app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import java.io.File;

import com.melnobex.host.R;

/**
 * How the upload of a cropped avatar ended, for the crop screen that started it (kind 25). The
 * cropped bitmap and its temp file are released either way. Success hands the new avatar back to
 * the avatar page as the screen's result ("avatar" extra) and closes it; failure unlocks the
 * screen and shows the message. Only the first outcome counts.
 */
public final class AvatarCropResult {
    public final BaseAvatarCropActivity activity;
    public final File file;
    public final Bitmap bitmap;
    public final int kind;
    public boolean finished;

    public AvatarCropResult(BaseAvatarCropActivity activity, File file, Bitmap bitmap, int kind) {
        this.activity = activity;
        this.file = file;
        this.bitmap = bitmap;
        this.kind = kind;
    }

    /** The upload was accepted; avatar is the address of the new picture. */
    public void onAccessToken(String avatar) {
        if (finished) {
            return;
        }
        finished = true;
        release();
        if (activity.isAlive()) {
            activity.setResult(android.app.Activity.RESULT_OK, new Intent().putExtra("avatar", avatar));
            activity.finish();
        }
    }

    /** The upload failed with the server's or the page's message. */
    public void onError(String message) {
        finishAvatarError(message);
    }

    /** Same as onError; a null or empty message shows the generic upload failure. */
    public void finishAvatarError(String message) {
        if (finished) {
            return;
        }
        finished = true;
        release();
        if (activity.isAlive()) {
            activity.setProcessing(false);
            Toast.makeText(activity, message == null || message.isEmpty()
                    ? activity.getString(R.string.popo_avatar_upload_failed) : message, Toast.LENGTH_SHORT).show();
        }
    }

    public void release() {
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        BaseAvatarCropActivity.deleteFile(file);
    }
}

/*
 * Handles the image save flow for ImagePreviewDialog. onStatus is the sheet choice and checks the
 * storage permission, onActivityResult gets the permission answer, and onToggled reports how the
 * save ended. One instance can serve all three.
 */
package app.ui;

import com.melnobex.host.R;

import android.os.Build;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.content.ContextCompat;

public final class PermissionCallback implements ActivityResultCallback, StatusCallback, ToggleCallback {
    public final ImagePreviewDialog host;

    public PermissionCallback(ImagePreviewDialog imagePickerFragment) {
        this.host = imagePickerFragment;
    }

    @Override
    public void onActivityResult(Object object) {
        // The result of a permission request is a Boolean. When it is granted, the save starts.
        // When it is denied, a short toast explains why, but only while the dialog is attached.
        Boolean bl = (Boolean) object;
        ImagePreviewDialog fragment = this.host;
        if (bl) {
            fragment.saveImage();
        } else if (fragment.isAdded()) {
            Toast.makeText(fragment.requireContext(), R.string.popo_image_permission_denied, 0).show();
        }
    }

    @Override
    public void onStatus(int n) {
        // WRITE_EXTERNAL_STORAGE is asked for only on API level 28 and below. A result other than
        // 0, which is PERMISSION_GRANTED, launches the request, and the answer comes back in
        // onActivityResult. Newer levels save directly.
        if (Build.VERSION.SDK_INT <= 28 && ContextCompat.checkSelfPermission(this.host.requireContext(), "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            this.host.pickerLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
            return;
        }
        this.host.saveImage();
    }

    @Override
    public void onToggled(boolean success) {
        ImagePreviewDialog fragment = this.host;
        // The flag is cleared whether or not the dialog is still shown, so a later save request is
        // not blocked.
        fragment.saveRequested = false;
        if (fragment.isAdded()) {
            int messageRes = success ? R.string.popo_image_saved : R.string.popo_image_save_failed;
            Toast.makeText(
                fragment.requireContext(),
                messageRes,
                Toast.LENGTH_SHORT
            ).show();
        }
    }
}

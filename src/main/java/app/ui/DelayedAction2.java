/*
 * Runs a deferred action for the image preview dialog, chosen by kind: kind 0 closes the dialog,
 * and any other kind offers a save sheet.
 */
package app.ui;

import com.melnobex.host.R;

import android.widget.Toast;

public final class DelayedAction2 implements Runnable {
    public final int kind;
    public final ImagePreviewDialog host;

    public DelayedAction2(ImagePreviewDialog imagePreviewFragment, int kind) {
        this.kind = kind;
        this.host = imagePreviewFragment;
    }

    @Override
    public final void run() {
        ImagePreviewDialog fragment = this.host;
        switch (this.kind) {
            case 0: {
                fragment.dismiss();
                return;
            }
            default: {
                // Any other kind does nothing once the dialog is detached or before the image has
                // loaded.
                if (!fragment.isAdded() || !fragment.imageLoaded) {
                    return;
                }
                // While a save is still running, a short toast is shown instead of a second sheet.
                if (fragment.saveRequested) {
                    Toast.makeText(fragment.requireContext(), R.string.popo_image_saving, 0).show();
                    return;
                }
                // The sheet has one save entry and a cancel label. PermissionCallback gets the
                // chosen entry and checks the storage permission before saving.
                ViewUtils.showBottomActionSheet(fragment.requireContext(), new CharSequence[]{fragment.getString(R.string.popo_image_save)}, fragment.getString(R.string.popo_cancel), new PermissionCallback(fragment));
                return;
            }
        }
    }
}

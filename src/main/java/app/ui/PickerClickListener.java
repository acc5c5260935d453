/*
 * Routes the scan screen's buttons by kind: 0 goes back through the back dispatcher, 1 opens a
 * picker for images, and any other kind requests the camera permission.
 */
package app.ui;

import android.view.View;

public final class PickerClickListener implements View.OnClickListener {

    public final int kind;
    public final QrScanFragment owner;

    public PickerClickListener(QrScanFragment pickerFragment, int i) {
        this.kind = i;
        this.owner = pickerFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                owner.requireActivity().getOnBackPressedDispatcher().onBackPressed();
                return;
            case 1:
                owner.scanImageLauncher.launch("image/*");
                return;
            default:
                owner.permissionRequestLauncher.launch("android.permission.CAMERA");
                return;
        }
    }
}

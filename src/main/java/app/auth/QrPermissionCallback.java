/*
 * Reacts to a permission request from the QR code screen: when granted it saves the QR image,
 * otherwise it shows a toast on that screen.
 */
package app.auth;

import androidx.activity.result.ActivityResultCallback;

import com.melnobex.host.MyQrCodeActivity;

public final class QrPermissionCallback implements ActivityResultCallback {
    public final MyQrCodeActivity activity;

    public QrPermissionCallback(MyQrCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object o) {
        Boolean granted = (Boolean) o;
        MyQrCodeActivity activity = this.activity;
        if (granted) {
            activity.saveQrImage();
        } else {
            activity.showToast(2131820684);
        }
    }
}

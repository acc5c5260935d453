/*
 * One callback class serves a QrScanFragment in three roles picked by mode. Mode 0 takes a
 * camera-permission answer and either starts the camera or shows the denied state. Mode 2 takes a
 * code found in a frame and posts it to the main thread. Any other mode takes an image Uri picked
 * from the gallery and decodes it on the fragment's camera executor.
 */
package app.ui;

import androidx.activity.result.ActivityResultCallback;
import androidx.camera.lifecycle.ProcessCameraProvider;
import com.melnobex.host.R;

import android.content.Context;
import android.net.Uri;

import app.dispatch.DispatchTask;

public final class ResultCallback implements ActivityResultCallback {
    public final int mode;
    public final QrScanFragment fragment;

    public ResultCallback(QrScanFragment qrScanFragment, int mode) {
        this.mode = mode;
        this.fragment = qrScanFragment;
    }

    @Override
    public void onActivityResult(Object object) {
        switch (this.mode) {
            case 0:
                Boolean granted = (Boolean)object;
                QrScanFragment pickerFragment = this.fragment;
                pickerFragment.getClass();
                // A null answer counts as denied, since only Boolean.TRUE starts the camera.
                if(Boolean.TRUE.equals(granted)) {
                    pickerFragment.startCamera();
                }
                else {
                    pickerFragment.showPermissionDenied();
                }
                break;
            case 2:
                // A code found in a camera frame (QrAnalyzer, camera thread) is taken on the main
                // thread.
                ThreadPools.MAIN_HANDLER.post(new CameraPermissionTask(this.fragment, (String) object, 0));
                break;
            default:
                Uri imageUri = (Uri)object;
                QrScanFragment fragment = this.fragment;
                // A picked image is used only when one was chosen, the executor exists and
                // hasStarted is false. Otherwise nothing happens.
                if(imageUri != null && fragment.cameraExecutor != null && !fragment.hasStarted) {
                    if (fragment.placeholderView != null) {
                        // The live camera is unbound, and the placeholder shows a spinner and the
                        // decoding text while the file is read.
                        ProcessCameraProvider provider = fragment.cameraProvider;
                        if(provider != null) {
                            provider.unbindAll();
                        }

                        fragment.placeholderView.setVisibility(0);
                        fragment.progressBar.setVisibility(0);
                        fragment.statusText.setText(R.string.popo_qr_scan_decoding_gallery);
                        fragment.retryButton.setVisibility(8);
                    }

                    // The decode task is given the application context and the Uri, and runs on
                    // cameraExecutor.
                    Context applicationContext = fragment.requireContext().getApplicationContext();
                    DispatchTask decodeTask = new DispatchTask(fragment, applicationContext, imageUri, 22);
                    fragment.cameraExecutor.execute(decodeTask);
                } else {
                    fragment.getClass();
                }
        }
    }
}

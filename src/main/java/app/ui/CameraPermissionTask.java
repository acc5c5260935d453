/*
 * Runs one of two posted steps for a QR scan screen, both tied to the fragment's hasStarted flag.
 * Kind 0 delivers a scanned value once, unbinding the camera before handing it to
 * handleScanResult. Any other kind either delivers a value that is already non-empty, or falls
 * back to starting the camera when the permission check passes and to showPermissionDenied when it
 * does not.
 */
package app.ui;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;

import android.view.View;

public final class CameraPermissionTask implements Runnable {
   public final int kind;

   public final QrScanFragment owner;

   public final String value;

   public CameraPermissionTask(QrScanFragment owner, String value, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.value = value;
   }

   @Override
   public final void run() {
      int kind = this.kind;
      QrScanFragment qrScanFragment = this.owner;
      switch (kind) {
         case 0:
            // Deliver the result once, stopping the camera first.
            if(!qrScanFragment.hasStarted && qrScanFragment.previewView != null) {
               qrScanFragment.hasStarted = true;
               ProcessCameraProvider provider = qrScanFragment.cameraProvider;
               if(provider != null) {
                  provider.unbindAll();
               }

               qrScanFragment.handleScanResult(this.value);
               return;
            }
            break;
         default:
            if(qrScanFragment.placeholderView != null) {
               String value = this.value;
               if(value != null && !value.isEmpty()) {
                  // A non-empty value skips the camera entirely; hasStarted is still set so a
                  // later kind 0 task cannot deliver a second result.
                  qrScanFragment.hasStarted = true;
                  qrScanFragment.handleScanResult(value);
               } else {
                  // No result: start the camera if permitted, otherwise report the missing permission.
                  qrScanFragment.showToast(2131821206);
                  if(ContextCompat.checkSelfPermission(qrScanFragment.requireContext(), "android.permission.CAMERA") == 0) {
                     View view = qrScanFragment.placeholderView;
                     if(view != null) {
                        view.setVisibility(8);
                     }

                     qrScanFragment.startCamera();
                     return;
                  }

                  qrScanFragment.showPermissionDenied();
                  return;
               }
            }
      }
   }
}

/*
 * Handles saving and sharing the group invite card for GroupInviteFragment. As a permission-result
 * callback it saves when the permission was granted and toasts otherwise. As a StatusCallback,
 * option 0 saves, first requesting WRITE_EXTERNAL_STORAGE on API 28 and lower when it is missing.
 * Option 1 writes the card as a PNG into the app cache and passes it to FileShareUtils.shareFile.
 */
package app.ui;

import android.graphics.Bitmap;
import android.os.Build;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;

public final class InviteShareHandler implements ActivityResultCallback, StatusCallback {
   public final GroupInviteFragment host;

   public InviteShareHandler(GroupInviteFragment host) {
      this.host = host;
   }

   @Override
   public void onActivityResult(Object result) {
      Boolean granted = (Boolean) result;
      GroupInviteFragment host = this.host;
      if (granted) {
         host.saveAndShare();
      } else {
         host.showToast(2131821045);
      }
   }

   @Override
   public void onStatus(int option) {
      GroupInviteFragment host = this.host;
      if (option == 0) {
         // Saving starts only while the fragment is attached, no save is running, and both the
         // invite and its card bitmap exist; otherwise the option is ignored.
         if (host.isAdded() && !host.saving && host.invite != null && host.cardBitmap != null) {
            // Older Android versions need the storage permission before saving.
            if (Build.VERSION.SDK_INT <= 28 && ContextCompat.checkSelfPermission(host.requireContext(), "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
               host.resultLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
            } else {
               host.saveAndShare();
            }
         }
      } else if (option == 1) {
         if (host.invite != null && host.cardBitmap != null && host.getContext() != null) {
            Bitmap bitmap = null;
            try {
               bitmap = host.captureCard();
               File directory = new File(host.requireContext().getCacheDir(), "acmechat/group-invites");
               if (!directory.isDirectory() && !directory.mkdirs()) {
                  throw new IllegalStateException("Unable to create invite directory");
               }
               File file = new File(directory, "acmechat-group-invite.png");
               // append=false overwrites the same fixed file name on every share.
               try (FileOutputStream stream = new FileOutputStream(file, false)) {
                  // PNG is lossless, so the quality argument 100 has no effect.
                  if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                     throw new IllegalStateException("Unable to write invite image");
                  }
               }
               // Any result other than 1, like any exception above, shows the same failure toast.
               if (FileShareUtils.shareFile(host.requireContext(), FileShareUtils.getFileUri(host.requireContext(), file), file.getName(), "image/png") != 1) {
                  host.showToast(2131821049);
               }
            } catch (Exception e) {
               host.showToast(2131821049);
            } finally {
               // bitmap stays null if captureCard threw; otherwise the captured bitmap is recycled
               // whether sharing worked or not.
               if (bitmap != null) {
                  bitmap.recycle();
               }
            }
         }
      }
   }
}

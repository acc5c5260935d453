/*
 * A single class acts as the result callback for AvatarEditorActivity's launchers and as its sheet
 * status callback, with kind choosing the branch. The branches cover the editor result (0), a
 * camera capture (1), camera permission (2), photo permission (3), an image picked through an
 * intent (6), and a plain Uri for any other kind. In onStatus, kind 4 handles the picker sheet and
 * any other kind saves directly. Picked or captured images go to openEditor; an editor result with
 * a non-blank "avatar" string becomes the new avatar.
 */
package app.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.content.ContextCompat;

import com.melnobex.host.R;

import java.io.File;

public final class ResultCallback2 implements ActivityResultCallback, StatusCallback {
  public final int kind;
  public final AvatarEditorActivity host;

  public ResultCallback2(AvatarEditorActivity host, int kind) {
    this.kind = kind;
    this.host = host;
  }

  @Override
  public void onActivityResult(Object object) {
    switch (kind) {
      case 0: {
        ActivityResult result = (ActivityResult) object;
        AvatarEditorActivity host = this.host;
        int resultCode = result.getResultCode();
        // The editor's temp file is deleted and cleared on every result, including a cancel,
        // before the result code is checked.
        AvatarEditorActivity.deleteIfFile(host.editorFile);
        host.editorFile = null;
        // -1 is Activity.RESULT_OK; any other code, such as a cancel, ends here.
        if (resultCode != -1) return;
        Intent intent = result.getData();
        if (intent == null) return;
        String avatarUrl = intent.getStringExtra("avatar");
        if (avatarUrl != null) {
          // A blank value is ignored and any other value is trimmed, so "  a  " is stored as "a".
          if (avatarUrl.trim().isEmpty()) return;
          host.avatarUrl = avatarUrl.trim();
          host.reloadAvatar();
          // The new avatar is also set as this activity's result, so the activity that launched it
          // receives it.
          host.setResult(-1, new Intent().putExtra("avatar", host.avatarUrl));
          host.showToast(R.string.avatar_updated);
        }
        break;
      }
      case 1: {
        Boolean result = (Boolean) object;
        AvatarEditorActivity host = this.host;
        Uri cameraUri = host.cameraUri;
        File cameraFile = host.cameraFile;
        // The pending camera Uri and file are cleared first, so the next capture starts fresh; on
        // failure or a missing Uri the temp file is deleted.
        host.cameraUri = null;
        host.cameraFile = null;
        if (Boolean.TRUE.equals(result) && cameraUri != null) host.openEditor(cameraUri, cameraFile);
        else AvatarEditorActivity.deleteIfFile(cameraFile);
        break;
      }
      case 2: {
        Boolean result = (Boolean) object;
        AvatarEditorActivity host = this.host;
        if (result) host.launchCamera();
        else host.showToast(R.string.avatar_camera_permission_denied);
        break;
      }
      case 3: {
        Boolean result = (Boolean) object;
        AvatarEditorActivity host = this.host;
        if (result) host.saveAvatar();
        else host.showToast(R.string.avatar_photo_permission_denied);
        break;
      }
      case 6: {
        // An OK result's data Uri, when present, opens the editor with no temp file.
        ActivityResult result = (ActivityResult) object;
        AvatarEditorActivity host = this.host;
        if (result.getResultCode() != -1) return;
        Intent intent = result.getData();
        if (intent == null) return;
        Uri uri = intent.getData();
        if (uri != null) host.openEditor(uri, null);
        break;
      }
      default: {
        // A null Uri, as GetContent returns when nothing was picked, is ignored.
        Uri uri = (Uri) object;
        AvatarEditorActivity host = this.host;
        if (uri != null) host.openEditor(uri, null);
        break;
      }
    }
  }

  @Override
  public void onStatus(int action) {
    switch (kind) {
      case 4: {
          AvatarEditorActivity host = this.host;
          // Without the editor the sheet's only entry saves the avatar.
          if (host.canOpenEditor()) {
            if (action == 0) {
              // On API 23 and later without camera permission (0 is PERMISSION_GRANTED), the
              // permission is requested first; otherwise the camera launches at once.
              if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(host, Manifest.permission.CAMERA) != 0) host.cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
              else host.launchCamera();
              break;
            }
            if (action == 1) {
              try {
                // Image picking tries ACTION_PICK on the external image store first, then falls
                // back to pickFileLauncher with an image filter if no activity handles the intent.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*"});
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                host.pickImageLauncher.launch(intent);
              } catch (ActivityNotFoundException ignored) {
                host.pickFileLauncher.launch("image/*");
              }
            } else {
              // Any action other than 0 or 1 saves the avatar.
              host.saveAvatar();
            }
          } else {
            host.saveAvatar();
          }
          break;
      }
      default:
        // For every other kind, the avatar is saved without looking at the action.
        this.host.saveAvatar();
        break;
    }
  }
}

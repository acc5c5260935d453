/*
 * Wraps the platform's single-permission request with two behaviours switched on by application
 * meta-data. One is a purpose banner placed on the activity's decor view while the system dialog
 * is up. The other is a retry window that answers a recently requested, still-denied permission
 * without showing the dialog again. createIntent records the request time, keeps a weak reference
 * to the activity and shows the banner; parseResult removes the banner and delegates the parsing.
 * getSynchronousResult short-circuits granted or throttled permissions, and
 * requestPermissionsWithPurpose applies the same rules to the plain ActivityCompat path with a
 * request code.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

import java.lang.ref.WeakReference;
import java.util.Objects;

public final class PermissionRequestContract extends ActivityResultContract {
  public final ActivityResultContracts.RequestPermission delegate =
      new ActivityResultContracts.RequestPermission();
  /**
   * Weak, so the contract does not keep an activity alive between createIntent and parseResult; a
   * collected activity makes parseResult skip the banner removal.
   */
  public WeakReference activityRef = new WeakReference(null);

  public static void removePurposeView(Activity activity) {
    if (activity == null) {
      return;
    }
    // The banner is found by the tag that showPurposeBanner sets on it.
    View view = activity.getWindow().getDecorView().findViewWithTag("popo.permission-purpose");
    if (view == null || !(view.getParent() instanceof ViewGroup)) {
      return;
    }
    ((ViewGroup) view.getParent()).removeView(view);
  }

  /**
   * Reads a boolean from the application's meta-data (128 is GET_META_DATA); missing meta-data, a
   * missing key or a failed package lookup all give false.
   */
  public static boolean hasMetaFlag(Activity activity, String key) {
    try {
      Bundle meta =
          activity.getPackageManager()
              .getApplicationInfo(activity.getPackageName(), 128)
              .metaData;
      return meta != null && meta.getBoolean(key, false);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * True only when the window is enabled, the permission is still denied and it was recorded less
   * than retryHours ago. Example: 24 hours gives 86,400,000 ms, so a request stored 10 hours ago
   * still counts; the 60L factors keep the product in long arithmetic.
   */
  public static boolean wasRecentlyRequested(Activity activity, String permission) {
    int retryHours = getRetryHours(activity);
    if (retryHours == 0 || ContextCompat.checkSelfPermission(activity, permission) == 0) {
      return false;
    }
    long requestedAt =
        activity
            .getSharedPreferences("popo_permission_requests", 0)
            .getLong(permission, 0L);
    return requestedAt > 0L
        && System.currentTimeMillis() - requestedAt < retryHours * 60L * 60L * 1000L;
  }

  /**
   * Stores the current time for each still-denied permission, while granted ones keep their old
   * entry; nothing is written when the window is 0.
   */
  public static void recordRequests(Activity activity, String[] permissions) {
    if (getRetryHours(activity) == 0) {
      return;
    }
    SharedPreferences.Editor editor =
        activity.getSharedPreferences("popo_permission_requests", 0).edit();
    for (String permission : permissions) {
      if (ContextCompat.checkSelfPermission(activity, permission) != 0) {
        editor.putLong(permission, System.currentTimeMillis());
      }
    }
    editor.apply();
  }

  public static void requestPermissionsWithPurpose(
      Activity activity, String[] permissions, int requestCode) {
    for (String permission : permissions) {
      // One throttled permission skips the system dialog for the whole batch, and the activity
      // still gets a result callback with each permission's current status.
      if (wasRecentlyRequested(activity, permission)) {
        int[] results = new int[permissions.length];
        for (int index = 0; index < permissions.length; index++) {
          results[index] = ContextCompat.checkSelfPermission(activity, permissions[index]);
        }
        activity.onRequestPermissionsResult(requestCode, permissions, results);
        return;
      }
    }
    // Recording before the request starts the window whatever the user then answers.
    recordRequests(activity, permissions);
    showPurposeBanner(activity, permissions);
    ActivityCompat.requestPermissions(activity, permissions, requestCode);
  }

  /**
   * Retry window in hours from meta-data; 0, which also covers a missing value or a failed lookup,
   * turns both throttling and recording off.
   */
  public static int getRetryHours(Activity activity) {
    try {
      Bundle meta =
          activity.getPackageManager()
              .getApplicationInfo(activity.getPackageName(), 128)
              .metaData;
      return meta == null ? 0 : meta.getInt("com.melnobex.sdk.permissionRetryHours", 0);
    } catch (PackageManager.NameNotFoundException e) {
      return 0;
    }
  }

  public static void showPurposeBanner(Activity activity, String[] permissions) {
    if (!hasMetaFlag(activity, "com.melnobex.sdk.permissionPurposeEnabled")) {
      return;
    }
    boolean camera = false;
    boolean microphone = false;
    boolean storage = false;
    boolean notification = false;
    // Only permissions not yet granted count, and the notification text also needs its own
    // meta-data flag.
    for (String permission : permissions) {
      if (ContextCompat.checkSelfPermission(activity, permission) != 0) {
        camera |= "android.permission.CAMERA".equals(permission);
        microphone |= "android.permission.RECORD_AUDIO".equals(permission);
        storage |= "android.permission.WRITE_EXTERNAL_STORAGE".equals(permission);
        notification |= "android.permission.POST_NOTIFICATIONS".equals(permission)
                && hasMetaFlag(activity, "com.melnobex.sdk.permissionNotificationPurposeEnabled");
      }
    }
    String message;
    // Camera with microphone ranks first, then camera, microphone, storage and notification; with
    // none of these, no banner is added.
    if (camera && microphone) {
      message = "摄像头和麦克风使用说明\n用于当前视频通话的画面和声音。拒绝后仍可使用文字聊天。";
    } else if (camera) {
      message = "摄像头使用说明\n用于您主动拍照、录制视频、扫码或视频通话。拒绝后仍可使用其他功能。";
    } else if (microphone) {
      message = "麦克风使用说明\n用于您主动录制语音或语音通话。拒绝后仍可使用文字聊天。";
    } else if (storage) {
      message = "存储使用说明\n用于将您选择的图片或视频保存到相册，不读取其他文件。";
    } else if (notification) {
      message = "通知使用说明\n用于新消息和来电提醒。拒绝后仍可在应用内查看消息，也可在系统设置中重新开启。";
    } else {
      return;
    }
    View decor = activity.getWindow().getDecorView();
    if (!(decor instanceof FrameLayout)) {
      return;
    }
    // Any earlier banner is removed first, so at most one is attached.
    removePurposeView(activity);
    // 16 dp in pixels: a density of 2.75 gives 44 px. The value is reused for the padding, corner
    // radius, elevation and margins.
    int padding =
        Math.round(activity.getResources().getDisplayMetrics().density * 16.0f);
    // Night mode is set when the uiMode night bits (mask 48) equal 32.
    boolean dark =
        (activity.getResources().getConfiguration().uiMode & 48) == 32;
    TextView view = new TextView(activity);
    view.setTag("popo.permission-purpose");
    view.setText(message);
    view.setTextSize(15.0f);
    view.setTextColor(dark ? 0xffffffff : Color.rgb(36, 38, 44));
    view.setPadding(padding, padding, padding, padding);
    GradientDrawable background = new GradientDrawable();
    background.setColor(dark ? Color.rgb(40, 43, 48) : 0xffffffff);
    background.setCornerRadius(padding);
    view.setBackground(background);
    view.setElevation(padding);
    WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(decor);
    // keeps the banner below the status bar
    Insets systemInsets =
        rootInsets == null
            ? Insets.NONE
            : rootInsets.getInsets(1);
    FrameLayout.LayoutParams params =
        new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
    params.setMargins(padding, systemInsets.top + padding, padding, 0);
    ((FrameLayout) decor).addView(view, params);
  }

  @Override
  public Intent createIntent(Context base, Object input) {
    // Launched through an activity's result registry, so the context is that activity.
    Activity context = (Activity) base;
    String permission = (String) input;
    recordRequests(context, new String[] {permission});
    this.activityRef = new WeakReference(context);
    showPurposeBanner(context, new String[] {permission});
    return this.delegate.createIntent(context, permission);
  }

  @Override
  public ActivityResultContract.SynchronousResult getSynchronousResult(
      Context base, Object input) {
    // A granted permission resolves to true and a throttled one to false without launching; null
    // lets the system dialog run.
    Activity context = (Activity) base;
    String permission = (String) input;
    Objects.requireNonNull(permission, "input");
    boolean granted = ContextCompat.checkSelfPermission(context, permission) == 0;
    ActivityResultContract.SynchronousResult result = null;
    if (granted) {
      result = new ActivityResultContract.SynchronousResult(Boolean.TRUE);
    }
    if (result == null) {
      result = wasRecentlyRequested(context, permission)
              ? new ActivityResultContract.SynchronousResult(Boolean.FALSE)
              : null;
    }
    return result;
  }

  @Override
  public Object parseResult(int resultCode, Intent result) {
    removePurposeView((Activity) this.activityRef.get());
    return this.delegate.parseResult(resultCode, result);
  }
}

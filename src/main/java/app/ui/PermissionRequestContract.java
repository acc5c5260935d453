package app.ui;

import android.app.Activity;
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

import app.compat.CompatHelper;
import app.image.TransitionSession;

import java.lang.ref.WeakReference;

/**
 * Permission contract that throttles repeat requests using timestamps in shared preferences. While
 * a request runs, it shows a purpose banner over the decor view.
 */
public final class PermissionRequestContract extends CompatHelper {
  public final androidx.fragment.app.M_2 delegate =
      new androidx.fragment.app.M_2(7);
  public WeakReference activityRef = new WeakReference(null);

  public static void removePurposeView(Activity activity) {
    if (activity == null) {
      return;
    }
    // The banner is found by tag, so each window holds at most one. It is removed only when its
    // parent is a ViewGroup.
    View view = activity.getWindow().getDecorView().findViewWithTag("popo.permission-purpose");
    if (view == null || !(view.getParent() instanceof ViewGroup)) {
      return;
    }
    ((ViewGroup) view.getParent()).removeView(view);
  }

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

  public static boolean wasRecentlyRequested(Activity activity, String permission) {
    int retryHours = getRetryHours(activity);
    // A retry window of 0 disables throttling, and a permission whose R.f.a status is 0 is never
    // throttled.
    if (retryHours == 0 || R.f.a(activity, permission) == 0) {
      return false;
    }
    long requestedAt =
        activity
            .getSharedPreferences("popo_permission_requests", 0)
            .getLong(permission, 0L);
    // A stored 0 means never recorded. The long math avoids int overflow: 24 hours gives
    // 86,400,000 ms.
    return requestedAt > 0L
        && System.currentTimeMillis() - requestedAt < retryHours * 60L * 60L * 1000L;
  }

  public static void recordRequests(Activity activity, String[] permissions) {
    if (getRetryHours(activity) == 0) {
      return;
    }
    SharedPreferences.Editor editor =
        activity.getSharedPreferences("popo_permission_requests", 0).edit();
    for (String permission : permissions) {
      // Only permissions with a non-zero status get a timestamp.
      if (R.f.a(activity, permission) != 0) {
        editor.putLong(permission, System.currentTimeMillis());
      }
    }
    editor.apply();
  }

  public static void requestPermissionsWithPurpose(
      Activity activity, String[] permissions, int requestCode) {
    for (String permission : permissions) {
      // One recent permission skips the system request for the whole batch, and current statuses
      // are reported straight to onRequestPermissionsResult.
      if (wasRecentlyRequested(activity, permission)) {
        int[] results = new int[permissions.length];
        for (int index = 0; index < permissions.length; index++) {
          results[index] = R.f.a(activity, permissions[index]);
        }
        activity.onRequestPermissionsResult(requestCode, permissions, results);
        return;
      }
    }
    // The timestamps and banner are in place before the request is issued.
    recordRequests(activity, permissions);
    showPurposeBanner(activity, permissions);
    R.f.j(activity, permissions, requestCode);
  }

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
    for (String permission : permissions) {
      // Only permissions with a non-zero status drive the banner. Notifications also need their
      // own meta flag.
      if (R.f.a(activity, permission) != 0) {
        camera |= "android.permission.CAMERA".equals(permission);
        microphone |= "android.permission.RECORD_AUDIO".equals(permission);
        storage |= "android.permission.WRITE_EXTERNAL_STORAGE".equals(permission);
        notification |= "android.permission.POST_NOTIFICATIONS".equals(permission)
                && hasMetaFlag(activity, "com.melnobex.sdk.permissionNotificationPurposeEnabled");
      }
    }
    String message;
    // One message is picked by priority: camera with microphone, camera, microphone, storage,
    // notification. Anything else shows no banner.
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
    // Any previous banner is removed first, keeping a single tagged view.
    removePurposeView(activity);
    int padding =
        Math.round(activity.getResources().getDisplayMetrics().density * 16.0f);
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
    b0.o0_2 rootInsets = b0.L_2.e(decor);
    // keeps the banner below the status bar
    U.c_2 systemInsets =
        rootInsets == null
            ? U.c_2.e
            : rootInsets.a.f(1);
    FrameLayout.LayoutParams params =
        new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
    params.setMargins(padding, systemInsets.b + padding, padding, 0);
    ((FrameLayout) decor).addView(view, params);
  }

  @Override
  public Intent createIntent(androidx.fragment.app.B_2 context, Object input) {
    String permission = (String) input;
    recordRequests(context, new String[] {permission});
    // A weak reference keeps the contract from holding the activity. onActivityResult uses it to
    // remove the banner.
    this.activityRef = new WeakReference(context);
    showPurposeBanner(context, new String[] {permission});
    return this.delegate.g0(context, permission);
  }

  @Override
  public TransitionSession createSharedElementCallback(
      androidx.fragment.app.B_2 context, Object input) {
    String permission = (String) input;
    A2.c_2.e(permission, "input");
    boolean granted = R.f.a(context, permission) == 0;
    TransitionSession result = null;
    // Gives TRUE for status 0, FALSE inside the retry window, and null otherwise.
    if (granted) {
      result = new TransitionSession(27, Boolean.TRUE);
    }
    if (result == null) {
      result = wasRecentlyRequested(context, permission)
              ? new TransitionSession(27, Boolean.FALSE)
              : null;
    }
    return result;
  }

  @Override
  public Object onActivityResult(Intent result, int resultCode) {
    // If the activity is gone, get returns null and removePurposeView returns early.
    removePurposeView((Activity) this.activityRef.get());
    return this.delegate.h0(result, resultCode);
  }
}

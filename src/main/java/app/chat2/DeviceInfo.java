/*
 * Gives the app a per-install identity. loadOrCreate reads a random device id from private shared
 * preferences, or creates and saves one on first run, and builds a version string from the package
 * manager. The resulting object is immutable, and its getters return its fields whatever the
 * variant.
 */
package app.chat2;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.Locale;
import java.util.UUID;

public final class DeviceInfo {
    public final int variant;
    public final String deviceId;
    public final String appVersion;

    public DeviceInfo(int variant, String deviceId, String appVersion) {
        this.variant = variant;
        this.deviceId = deviceId;
        this.appVersion = appVersion;
    }

    public static DeviceInfo loadOrCreate(Application app) {
        SharedPreferences preferences = app.getSharedPreferences("im.sdk.installation", Context.MODE_PRIVATE);
        String deviceId = preferences.getString("device_id", null);
        // A missing or empty stored id is replaced. apply() saves it without blocking, so the new
        // id is returned at once.
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString().toLowerCase(Locale.ROOT);
            preferences.edit().putString("device_id", deviceId).apply();
        }

        String appVersion = "unknown";
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            // API 28 and up uses the long version code; older releases only have the int field.
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode()
                    : info.versionCode;
            // For example, versionName "2.3" with code 41 gives "2.3+41", and a null versionName
            // gives just "41". Any failure in the lookup keeps "unknown".
            appVersion = (info.versionName != null ? info.versionName + "+" : "") + code;
        } catch (Exception ignored) {
        }
        return new DeviceInfo(0, deviceId, appVersion);
    }

    public String getDeviceId() {
        switch (variant) {
            case 1:
                return deviceId;
            default:
                return deviceId;
        }
    }

    public String getAppVersion() {
        switch (variant) {
            case 1:
                return appVersion;
            default:
                return appVersion;
        }
    }
}

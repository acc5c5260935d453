// Stand-in of the Umeng push SDK's Xiaomi channel registrar (Umeng push can't be had here): only the member the app
// calls. The Xiaomi channel exists only on Xiaomi phones, so elsewhere registering leaves it off, as the SDK does.
package org.android.agoo.xiaomi;

import android.content.Context;
import android.os.Build;

public final class MiPushRegistar {
    /** App id and key of the Xiaomi channel once registered on a Xiaomi phone, else null. */
    public static String appId;
    public static String appKey;

    private MiPushRegistar() {
    }

    /** Registers the Xiaomi push channel with the app's Xiaomi id and key; only on a Xiaomi phone. */
    public static void register(Context context, String xiaomiAppId, String xiaomiAppKey) {
        if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            appId = xiaomiAppId;
            appKey = xiaomiAppKey;
        }
    }
}

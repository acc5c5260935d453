// Stand-in of the Umeng common SDK's UMConfigure (Umeng push can't be had here): only the members the app calls.
// It keeps the app key, channel, secret and the privacy-policy answer that PushAgent checks before it registers.
package com.umeng.commonsdk;

import android.content.Context;

public final class UMConfigure {
    /** Device type the app passes to init: a phone. */
    public static final int DEVICE_TYPE_PHONE = 1;

    /** Whether each kind of device identifier may be collected; the app turns them all off. */
    public static boolean imeiCollection = true;
    public static boolean imsiCollection = true;
    public static boolean iccidCollection = true;
    public static boolean wifiMacCollection = true;
    public static boolean aplCollection = true;
    public static boolean installReferrerCollection = true;
    /** Whether the SDK logs; the app turns it off. */
    public static boolean logEnabled;

    /** Values of the last init; null until init runs. */
    public static String appKey;
    public static String channel;
    public static String messageSecret;
    public static int deviceType;
    /** Answer the user gave to the privacy policy: nothing registers or arrives before it is true. */
    public static boolean policyGranted;

    private UMConfigure() {
    }

    /** Allows or forbids reading the IMEI. */
    public static void enableImeiCollection(boolean enable) {
        imeiCollection = enable;
    }

    /** Allows or forbids reading the IMSI. */
    public static void enableImsiCollection(boolean enable) {
        imsiCollection = enable;
    }

    /** Allows or forbids reading the ICCID. */
    public static void enableIccidCollection(boolean enable) {
        iccidCollection = enable;
    }

    /** Allows or forbids reading the Wi-Fi MAC address. */
    public static void enableWiFiMacCollection(boolean enable) {
        wifiMacCollection = enable;
    }

    /** Allows or forbids reading the installed-app list. */
    public static void enableAplCollection(boolean enable) {
        aplCollection = enable;
    }

    /** Allows or forbids reading the install referrer. */
    public static void enableInstallReferrerCollection(boolean enable) {
        installReferrerCollection = enable;
    }

    /** Turns the SDK's logging on or off. */
    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    /** Records the app key, channel, device type and message secret that push registration uses. */
    public static void init(Context context, String key, String channelName, int type, String secret) {
        appKey = key;
        channel = channelName;
        deviceType = type;
        messageSecret = secret;
    }

    /** Records the user's answer to the privacy policy; false stops registration and delivery. */
    public static void submitPolicyGrantResult(Context context, boolean granted) {
        policyGranted = granted;
    }

    /** True once init ran with a non-empty app key and secret. */
    public static boolean isInitialized() {
        return appKey != null && !appKey.isEmpty() && messageSecret != null && !messageSecret.isEmpty();
    }
}

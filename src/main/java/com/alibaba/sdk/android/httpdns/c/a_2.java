/*
 * Classifies the device's active connection as none, Wi-Fi, 2G, 3G, 4G or unknown, and caches the
 * result in one shared instance. Callers refresh the cache with c, which runs the detection and
 * stores both the numeric type and a label derived from it. getNetworkType, h and i only read
 * those cached values, so they keep their defaults until c has run and go stale when the
 * connection changes.
 */
package com.alibaba.sdk.android.httpdns.c;

import common.Strings;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class a_2 {
    /**
     * These defaults hold until the first c call; q is later replaced by a label built from the
     * type.
     */
    private int i = TYPE_UNKNOWN;
    private String q = "UNKNOWN";

    /**
     * 255 keeps "no connection" apart from 0, which means a connection exists but its kind could
     * not be determined.
     */
    private static final int TYPE_NONE = 255;
    private static final int TYPE_UNKNOWN = 0;
    private static final int TYPE_WIFI = 1;
    private static final int TYPE_2G = 2;
    private static final int TYPE_3G = 3;
    private static final int TYPE_4G = 4;

    /**
     * Private, so the only instance is the one the holder class a_3 creates.
     */
    private a_2() {
    }

    public static a_2 a() {
        return a_3.b();
    }

    public void c(Context context) {
        d(context);
    }

    private void d(Context context) {
        int type = a(context);
        String sp = Strings.concat(type, "sp_");
        i = type;
        q = sp;
    }

    // Returns TYPE_NONE when there is no usable connection.
    private int a(Context context) {
        // A missing connectivity service gives unknown, while a missing, unavailable or
        // disconnected network gives none, as does any exception.
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return TYPE_UNKNOWN;
            }
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info == null) {
                return TYPE_NONE;
            } else if (info.isAvailable()) {
                if (!info.isConnected()) {
                    return TYPE_NONE;
                } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    return TYPE_WIFI;
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // Mobile subtypes are grouped by generation; any subtype not listed, such as
                    // NETWORK_TYPE_NR, falls through to unknown.
                    switch (info.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN: {
                            return TYPE_2G;
                        }
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP: {
                            return TYPE_3G;
                        }
                        case TelephonyManager.NETWORK_TYPE_LTE: {
                            return TYPE_4G;
                        }
                        default: {
                            return TYPE_UNKNOWN;
                        }
                    }
                } else {
                    return TYPE_UNKNOWN;
                }
            } else {
                return TYPE_NONE;
            }
        } catch (Exception ignored) {
            return TYPE_NONE;
        }
    }

    public int getNetworkType() {
        return i;
    }

    public boolean h() {
        return i == TYPE_WIFI;
    }

    public String i() {
        return q;
    }

    /**
     * Holder class: the instance is created when a_3 is first initialised, which happens on the
     * first a() call.
     */
    public static final class a_3 {
        private static final a_2 b = new a_2();

        public static a_2 b() {
            return b;
        }
    }
}

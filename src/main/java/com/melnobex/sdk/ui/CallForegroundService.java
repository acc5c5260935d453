/*
 * Keeps a call running as a foreground service with an ongoing notification. start packs the media
 * kind and the ringing flag into a START intent and launches the service. onCreate makes sure the
 * silent call channel exists. onStartCommand then reads the two flags, picks the foreground
 * service type and the notification text, and promotes the service. A null intent or the STOP
 * action instead drops the notification and stops the service, and onDestroy does the same.
 */
package com.melnobex.sdk.ui;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import app.chat2.MediaKind;

public final class CallForegroundService extends Service {
    public static final int DEFAULT_VALUE = 0;

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * z is the ringing flag; any RuntimeException from launching is caught and dropped, so callers
     * get no signal that the service did not start.
     */
    public static void start(Context context, MediaKind mediaKind, boolean z) {
        Intent luckyStars = new Intent(context, CallForegroundService.class);
        Intent action = luckyStars.setAction("com.melnobex.sdk.calls.START");
        Intent putExtra = action.putExtra("video", mediaKind == MediaKind.VIDEO);
        Intent putExtra2 = putExtra.putExtra("ringing", z);
        try {
            // From API 26 the foreground-start path is used, which obliges onStartCommand to call
            // startForeground soon after.
            if(Build.VERSION.SDK_INT >= 26) {
                ContextCompat.startForegroundService(context, putExtra2);
            } else {
                context.startService(putExtra2);
            }
        } catch (RuntimeException e) {
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        if(Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
            if(notificationManager != null) {
                // Checked first so a second onCreate does not recreate the channel; it has no
                // sound and no badge, keeping the ongoing notification quiet.
                if(notificationManager.getNotificationChannel("active_calls") == null) {
                    NotificationChannel notificationChannel = new NotificationChannel("active_calls", "\u901a\u8bdd", NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.setSound(null, null);
                    notificationChannel.setShowBadge(false);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
        }
    }

    @Override
    public final void onDestroy() {
        if(Build.VERSION.SDK_INT >= 24) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        stopSelf();
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int i, int i2) {
        int i3;
        // A null intent carries no flags to build a notification from, so it is handled like STOP;
        // returning 2 (START_NOT_STICKY) asks the system not to recreate the service after it is
        // killed.
        if(intent == null || "com.melnobex.sdk.calls.STOP".equals(intent.getAction())) {
            if(Build.VERSION.SDK_INT >= 24) {
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
            stopSelf();
            return 2;
        }
        boolean booleanExtra = intent.getBooleanExtra("video", false);
        boolean booleanExtra2 = intent.getBooleanExtra("ringing", false);
        // foreground service type: camera | microphone for video calls, microphone otherwise
        if(booleanExtra && Build.VERSION.SDK_INT >= 30) {
            i3 = 192;
        } else {
            i3 = 128;
        }
        Intent addFlags = new Intent(this, PopoCallActivity.class).addFlags(805437440);
        // Tapping the notification opens PopoCallActivity; the request code reuses the
        // notification id 7812.
        PendingIntent activity = PendingIntent.getActivity(this, 7812, addFlags, Build.VERSION.SDK_INT >= 23 ? 201326592 : 134217728);
        // The ringing text takes precedence, so a ringing video call shows the same text as a
        // ringing voice call.
        String str = booleanExtra2 ? "正在呼叫…" : booleanExtra ? "视频通话进行中" : "语音通话进行中";
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "active_calls");
        notificationBuilder.setSmallIcon(android.R.drawable.sym_call_outgoing);
        notificationBuilder.setContentTitle("通话");
        notificationBuilder.setContentText(str);
        notificationBuilder.setCategory("call");
        notificationBuilder.setColor(-1);
        notificationBuilder.setPriority(0);
        notificationBuilder.setContentIntent(activity);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setOnlyAlertOnce(true);
        Notification onGoingNotification = notificationBuilder.build();
        // Below API 29 the overload without a service type is used.
        if(Build.VERSION.SDK_INT >= 34) {
            ServiceCompat.startForeground(this, 7812, onGoingNotification, i3);
        } else if(Build.VERSION.SDK_INT >= 29) {
            ServiceCompat.startForeground(this, 7812, onGoingNotification, i3);
        } else {
            startForeground(7812, onGoingNotification);
        }
        return 2;
    }
}

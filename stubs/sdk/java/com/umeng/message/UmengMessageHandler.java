// Stand-in of the Umeng push SDK's UmengMessageHandler (Umeng push can't be had here): only the members the app uses.
// PushAgent.deliver hands arriving messages to it; the app subclasses it.
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {
    /** Channel of the default notifications; its shown name is PushAgent.notificationChannelName. */
    public static final String CHANNEL_ID = "umeng_push";

    private static int nextNotificationId = 1;

    /** A handler with the default behaviour. */
    public UmengMessageHandler() {
    }

    /** A custom message arrived. Its payload means something only to the app, so by default it is not acted on. */
    public void dealWithCustomMessage(Context context, UMessage message) {
        // Left to the app's subclass: the SDK gives custom payloads no meaning of its own.
    }

    /**
     * A notification message arrived: posts the notification getNotification builds, unless the app is in the
     * foreground and notifications there are turned off.
     */
    public void dealWithNotificationMessage(Context context, UMessage message) {
        PushAgent agent = PushAgent.getInstance(context);
        if (!agent.notificationOnForeground && agent.startedActivities > 0) {
            return;
        }
        Notification notification = getNotification(context, message);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notification != null && manager != null) {
            int id;
            synchronized (UmengMessageHandler.class) {
                id = nextNotificationId++;
            }
            manager.notify(id, notification);
        }
    }

    /**
     * Builds the notification of a message: its title and text on the push channel, the launcher icon, opening the
     * app with the message when tapped.
     */
    public Notification getNotification(Context context, UMessage message) {
        PushAgent agent = PushAgent.getInstance(context);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, agent.notificationChannelName,
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(launcherIcon(context, agent.resourcePackageName))
                .setContentTitle(message.getTitle())
                .setContentText(message.getContent())
                .setAutoCancel(true);
        Intent launch = UmengNotificationClickHandler.launchIntent(context, message);
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    /** Shows the badge count a message sets on the app's icon (kept in PushAgent.badge); a message without one changes nothing. */
    public void setBadgeNum(Context context, UMessage message) {
        int count = message.getBadgeSet();
        if (count >= 0) {
            PushAgent.getInstance(context).badge = count;
        }
    }

    private static int launcherIcon(Context context, String resourcePackage) {
        int icon = context.getApplicationInfo().icon;
        if (resourcePackage != null) {
            try {
                int packageIcon = context.getPackageManager().getApplicationInfo(resourcePackage, 0).icon;
                if (packageIcon != 0) {
                    icon = packageIcon;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // The resource package is not installed as an app: the app's own icon stays.
            }
        }
        return icon != 0 ? icon : android.R.drawable.stat_notify_chat;
    }
}

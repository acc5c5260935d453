/*
 * Receives push messages for PushManager. Custom and notification messages both update the badge
 * and go to handleCall, with 0 and 1500 as its second argument; only the notification path then
 * runs the SDK's default handling. getNotification replaces the SDK notification for a ringing
 * call with a high-priority, full-screen incoming-call notification that opens MainActivity with
 * the call JSON. It returns the SDK default for anything else.
 */
package app.auth;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.melnobex.host.MainActivity;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

public final class PushMessageHandler extends UmengMessageHandler {

    public final PushManager owner;

    public PushMessageHandler(PushManager pushManager) {
        this.owner = pushManager;
    }

    @Override // com.umeng.message.UmengMessageHandler
    public final void dealWithCustomMessage(Context context, UMessage uMessage) {
        PushManager pushManager = this.owner;
        PushManager.applyBadge(pushManager, uMessage);
        pushManager.handleCall(uMessage, 0L);
    }

    @Override // com.umeng.message.UmengMessageHandler
    public final void dealWithNotificationMessage(Context context, UMessage uMessage) {
        PushManager pushManager = this.owner;
        PushManager.applyBadge(pushManager, uMessage);
        pushManager.handleCall(uMessage, 1500L);
        super.dealWithNotificationMessage(context, uMessage);
    }

    @Override // com.umeng.message.UmengMessageHandler
    public final Notification getNotification(Context context, UMessage uMessage) {
        JSONObject callPayload;
        Notification notification;
        PushManager pushManager = this.owner;
        pushManager.getClass();
        // extractCall may return null, and the message may lack a "call" object; either way
        // callPayload stays null and the SDK default is used.
        JSONObject root = PushManager.extractCall(uMessage);
        if (root == null) {
            callPayload = null;
        } else {
            callPayload = root.optJSONObject("call");
        }
        if (callPayload != null && "ringing".equals(callPayload.optString("status", ""))) {
            String callPayloadJson = callPayload.toString();
            String callId = callPayload.optString("call_id", "");
            // A ringing call without a call_id gets no custom notification and falls through to
            // the SDK default below.
            if (callId.isEmpty()) {
                notification = null;
            } else {
                if (Build.VERSION.SDK_INT >= 26) {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
                    // The channel is created only once, on API 26 and above, and only when no
                    // channel with this id exists yet; an existing channel keeps its own settings.
                    if (notificationManager != null && notificationManager.getNotificationChannel("incoming_calls") == null) {
                        NotificationChannel channel = new NotificationChannel("incoming_calls", "\u6765\u7535", NotificationManager.IMPORTANCE_HIGH);
                        channel.enableVibration(true);
                        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                        android.media.AudioAttributes audioAttributes = new android.media.AudioAttributes.Builder().setUsage(6).build();
                        channel.setSound(RingtoneManager.getDefaultUri(1), audioAttributes);
                        notificationManager.createNotificationChannel(channel);
                    }
                }
                // The call id is part of the action and also the request code, so each call gets
                // its own PendingIntent instead of one with another call's extras.
                Intent intent = new Intent(context, MainActivity.class).setAction(context.getPackageName() + ".INCOMING_CALL." + callId).putExtra("type", "call").putExtra("call", callPayloadJson).addFlags(872415232);
                PendingIntent activity = PendingIntent.getActivity(context, callId.hashCode(), intent, Build.VERSION.SDK_INT >= 23 ? 201326592 : 134217728);
                String title = uMessage.getTitle();
                // A null or blank title or content is replaced by fixed text, and non-blank values
                // are trimmed.
                String titleText = (title == null ? "" : title.trim()).isEmpty() ? "\u8054\u7cfb\u4eba" : title.trim();
                String content = uMessage.getContent();
                String contentText = (content == null ? "" : content.trim()).isEmpty() ? "\u9080\u8bf7\u4f60\u8fdb\u884c\u901a\u8bdd" : content.trim();
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "incoming_calls");
                builder.setSmallIcon(android.R.drawable.sym_call_incoming);
                builder.setContentTitle(titleText);
                builder.setContentText(contentText);
                builder.setCategory("call");
                builder.setPriority(2);
                builder.setVisibility(1);
                builder.setContentIntent(activity);
                // One PendingIntent is both the tap target and the full-screen intent, so either
                // route opens MainActivity with the call JSON.
                builder.setFullScreenIntent(activity, true);
                builder.setAutoCancel(true);
                builder.setSound(RingtoneManager.getDefaultUri(1));
                builder.setVibrate(new long[]{0, 500, 350, 500});
                long serverTime = callPayload.optLong("server_time", 0L);
                long ringDeadline = callPayload.optLong("ring_deadline_at", 0L);
                // The timeout is the deadline minus server time, kept between 1,000 and 60,000 ms.
                // For server_time 1,000,000: deadline 1,045,000 gives 45,000, 1,000,500 gives
                // 1,000, 1,200,000 gives 60,000. A missing time or a deadline not after the server
                // time sets no timeout.
                if (serverTime > 0 && ringDeadline > serverTime) {
                    builder.setTimeoutAfter(Math.min(60000L, Math.max(1000L, ringDeadline - serverTime)));
                }
                notification = builder.build();
            }
            if (notification != null) {
                return notification;
            }
            // Also reached when call_id is empty, because notification is then null.
            return super.getNotification(context, uMessage);
        }
        return super.getNotification(context, uMessage);
    }
}

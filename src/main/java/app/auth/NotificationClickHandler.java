/*
 * Handles a tapped push: the message first goes to PushManager.handleCall with 1500 as its second
 * argument. A notification-type message whose extra map parses into a PushPayload opens
 * MainActivity with that payload as JSON in host_clicked_message; any other message falls back to
 * the SDK's default launch.
 */
package app.auth;

import android.content.Context;
import android.content.Intent;

import app.dispatch.PushPayload;

import com.melnobex.host.MainActivity;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

public final class NotificationClickHandler extends UmengNotificationClickHandler {

    public final PushManager owner;

    public NotificationClickHandler(PushManager pushManager) {
        this.owner = pushManager;
    }

    @Override // com.umeng.message.UmengNotificationClickHandler
    public final void launchApp(Context context, UMessage uMessage) {
        this.owner.handleCall(uMessage, 1500L);
        PushPayload clickedMessage = null;
        if (uMessage != null && uMessage.extra != null) {
            clickedMessage = PushPayload.fromJson(new JSONObject(uMessage.extra));
        }
        // A null uMessage, a missing extra map or a null result from fromJson leaves
        // clickedMessage null, so the default launch runs.
        if (clickedMessage != null && "notification".equals(uMessage.display_type)) {
            context.startActivity(new Intent(context, MainActivity.class).addFlags(872415232).putExtra("host_clicked_message", clickedMessage.toJson().toString()));
        } else {
            super.launchApp(context, uMessage);
        }
    }
}

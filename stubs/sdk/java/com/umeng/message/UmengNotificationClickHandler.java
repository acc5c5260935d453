// Stand-in of the Umeng push SDK's UmengNotificationClickHandler (Umeng push can't be had here): only the members
// the app uses. PushAgent.click hands a tapped notification's message to it; the app subclasses it.
package com.umeng.message;

import android.content.Context;
import android.content.Intent;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {
    /** A handler with the default behaviour. */
    public UmengNotificationClickHandler() {
    }

    /** Opens the app at its launcher activity with the message, which UmengNotifyClick reads there. */
    public void launchApp(Context context, UMessage message) {
        Intent intent = launchIntent(context, message);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /** The app's launch intent carrying the message, or null when the app has no launcher activity. */
    static Intent launchIntent(Context context, UMessage message) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return null;
        }
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(UmengNotifyClick.EXTRA_MESSAGE, message.raw.toString());
    }
}

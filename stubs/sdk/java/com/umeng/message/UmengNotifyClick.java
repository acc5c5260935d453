// Stand-in of the Umeng push SDK's UmengNotifyClick (Umeng push can't be had here): only the members the app uses.
// An activity opened from a push notification passes its intents here; a message riding in one goes to onMessage.
package com.umeng.message;

import android.app.Activity;
import android.content.Intent;

import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UmengNotifyClick {
    /** Intent extra holding the tapped notification's message as JSON. */
    public static final String EXTRA_MESSAGE = "com.umeng.message.CLICKED_MESSAGE";

    /** Reads the intent the activity was created with. */
    public void onCreate(Activity activity, Intent intent) {
        read(intent);
    }

    /** Reads an intent the running activity received. */
    public void onNewIntent(Intent intent) {
        read(intent);
    }

    /** The message of a tapped notification. */
    public abstract void onMessage(UMessage message);

    private void read(Intent intent) {
        String json = intent == null ? null : intent.getStringExtra(EXTRA_MESSAGE);
        if (json == null) {
            return;
        }
        // Taken out so the same tap is not handled again when the activity is re-created with this intent.
        intent.removeExtra(EXTRA_MESSAGE);
        try {
            onMessage(new UMessage(new JSONObject(json)));
        } catch (JSONException e) {
            // Not a message this SDK wrote: nothing was tapped.
        }
    }
}

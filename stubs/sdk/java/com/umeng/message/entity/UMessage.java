// Stand-in of the Umeng push SDK's UMessage (Umeng push can't be had here): only the members the app uses.
// A message is JSON: {"display_type": "notification"|"custom", "body": {"title", "text", "custom", "badge"},
// "extra": {key: value, ...}}; "body" is required, everything else is optional.
package com.umeng.message.entity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class UMessage {
    /** The JSON the message was built from, kept whole so it can ride in an intent. */
    public final JSONObject raw;
    /** "notification" or "custom" (or null when the message gives none). */
    public String display_type;
    /** The message's extra key/value pairs; null when it has none. */
    public Map<String, String> extra;

    private final JSONObject body;

    /** Reads a message; throws when it has no "body" object. */
    public UMessage(JSONObject json) throws JSONException {
        raw = json;
        body = json.getJSONObject("body");
        display_type = json.optString("display_type", null);
        JSONObject extras = json.optJSONObject("extra");
        if (extras != null) {
            extra = new HashMap<>();
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extra.put(key, extras.optString(key));
            }
        }
    }

    /** The custom payload as text (an object payload as its JSON), or null when there is none. */
    public String getCustom() {
        Object custom = body.opt("custom");
        return custom == null || custom == JSONObject.NULL ? null : custom.toString();
    }

    /** The notification title, or null. */
    public String getTitle() {
        return body.optString("title", null);
    }

    /** The notification text, or null. */
    public String getContent() {
        return body.optString("text", null);
    }

    /** The badge count the message sets, or -1 when it sets none. */
    public int getBadgeSet() {
        return body.optInt("badge", -1);
    }
}

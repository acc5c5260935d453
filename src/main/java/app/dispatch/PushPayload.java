package app.dispatch;

import app.conversation.ConversationSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a tapped message notification opens, read from the push extras
 * {"type": "message", "account_alias", "conversation_type": "direct"|"group", "target_id",
 * "message_id"?}: the chat with the user or group target_id, at message_id when given, for the
 * account whose push alias is account_alias. MainActivity keeps it as JSON (toJson) across
 * recreation and drops repeats of the same tap by that JSON.
 */
public final class PushPayload {
    /** Push alias of the account the message was sent to. */
    public final String targetId;
    /** Message to open the chat at, "" for none. */
    public final String messageId;
    public final ConversationSpec conversation;

    public PushPayload(String targetId, String messageId, ConversationSpec conversation) {
        this.targetId = targetId;
        this.messageId = messageId;
        this.conversation = conversation;
    }

    /** The chat a notification opens, or null when its extras are not a message notification. */
    public static PushPayload fromJson(JSONObject extras) {
        if (extras == null || !"message".equals(extras.optString("type", ""))) {
            return null;
        }
        String alias = extras.optString("account_alias", "").trim();
        String target = extras.optString("target_id", "").trim();
        String type = extras.optString("conversation_type", "");
        int conversationType = "direct".equals(type) ? 1 : "group".equals(type) ? 2 : 0;
        if (alias.isEmpty() || target.isEmpty() || conversationType == 0) {
            return null;
        }
        String messageId = extras.optString("message_id", "").trim();
        return new PushPayload(alias, messageId, new ConversationSpec(conversationType, target));
    }

    /** The extras form fromJson reads back. */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject()
                    .put("type", "message")
                    .put("account_alias", targetId)
                    .put("conversation_type", conversation.type == 1 ? "direct" : "group")
                    .put("target_id", conversation.targetId);
            if (!messageId.isEmpty()) {
                json.put("message_id", messageId);
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException("Push payload is not JSON encodable", e);
        }
    }
}

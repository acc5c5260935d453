package app.chat2;

import app.compat.CompatHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The message a chat message quotes: what the quote bar and the quoted block of a bubble show, and
 * what a send carries as quote_mid. Read from the "quote" object of a message (or of a cached
 * outgoing message), or taken from a loaded message when the user quotes it.
 */
public final class ReplyRef {
    /** Id of the quoted message (sent as quote_mid). */
    public final String messageId;
    /** Sender of the quoted message; null for a message without sender. */
    public final String senderId;
    /** Display name of that sender, "" when unknown. */
    public final String senderName;
    public final MessageType type;
    /** Text of the quoted message (a file name for files), null when hidden. */
    public final String text;
    /** Media of the quoted message when it has any, else null. */
    public final MediaAttachment preview;

    public ReplyRef(String messageId, String senderId, String senderName, MessageType type,
            String text, MediaAttachment preview) {
        this.messageId = messageId;
        this.senderId = senderId;
        this.senderName = senderName;
        this.type = type;
        this.text = text;
        this.preview = preview;
    }

    /**
     * Reads the "quote" key of a message or cached outgoing record. The key must be present; JSON
     * null means the message quotes nothing.
     */
    public static ReplyRef fromJson(JSONObject container) throws ProtocolException {
        if (!container.has("quote")) {
            throw CompatHelper.protocolError("quote is missing");
        }
        if (container.isNull("quote")) {
            return null;
        }
        JSONObject json = CompatHelper.readObject(container, "quote");
        String name = CompatHelper.readValidatedString(json, "sender_name", 80, true);
        JSONObject media = json.optJSONObject("preview");
        return new ReplyRef(
                CompatHelper.readPositiveDecimalString(json, "mid"),
                CompatHelper.readValidatedString(json, "sender_id", 64, false),
                name == null ? "" : name,
                MessageType.fromWireName(CompatHelper.readString(json, "type", 16, false)),
                CompatHelper.readNullableString(json, "text"),
                media == null ? null : MediaAttachment.fromJson(media));
    }

    /**
     * The quote of a loaded message, or null when it can't be quoted: only a confirmed normal
     * message (status 1) other than a system or unsupported one.
     */
    public static ReplyRef fromMessage(Message2 message) {
        if (message == null || message.messageId == null || message.status != 1
                || message.type == MessageType.SYSTEM || message.type == MessageType.UNSUPPORTED) {
            return null;
        }
        String name = message.sender == null ? "" : message.sender.nickname;
        String text = message.type == MessageType.FILE && message.media != null
                ? message.media.fileName : message.text;
        return new ReplyRef(message.messageId, message.senderId, name, message.type, text,
                message.media);
    }

    /** Same shape as fromJson reads (the object stored under "quote"). */
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("mid", messageId)
                .put("sender_id", senderId == null ? JSONObject.NULL : senderId)
                .put("sender_name", senderName)
                .put("type", type.wireName)
                .put("text", text == null ? JSONObject.NULL : text)
                .put("preview", preview == null ? JSONObject.NULL : preview.toJson());
    }
}

/*
 * Immutable chat message model that is built from a server JSON object, checked for consistency
 * across its fields, compared with other copies of the same message or with a summary, and written
 * back to JSON. fromJson reads each field through the CompatHelper readers, then checks the sender
 * against the type, the payload against the status, and the content against the type before it
 * calls the constructor. toJson writes the same keys, with JSONObject.NULL for empty values. The
 * comparison methods let callers tell whether an incoming copy changes a stored one, and
 * withUpdatedSender returns a copy that carries a merged sender profile.
 */
package app.chat2;

import org.json.JSONException;
import org.json.JSONObject;

import app.compat.CompatHelper;

/**
 * Every field is final and no method mutates an instance; changes such as a sender refresh produce
 * a new Message2.
 */
public final class Message2 {
    public final String messageId;
    public final String clientMessageId;
    public final String conversationId;
    /**
     * Kept as a string read by readPositiveDecimalString and compared with equals, so two sequence
     * values match only when their text is identical.
     */
    public final String conversationSeq;
    public final String senderId;
    public final UserProfile sender;
    public final MessageType type;
    /**
     * Numeric status code mapped from the wire name in fromJson; the checks there treat 3 as
     * deleted, 2 as recalled, and every other valid code as a normal message.
     */
    public final int status;
    public final String text;
    public final Mentions mentions;
    public final MediaAttachment media;
    public final UserIdentity contact;
    /**
     * Holds a system message's code, text and params JSON string in the serverUrl, userId and
     * userHash slots respectively, as fromJson fills them and toJson reads them back.
     */
    public final UserIdentity system;
    public final ReplyRef quote;
    public final String recalledBy;
    public final Long recalledAt;
    public final Long deletedAt;
    public final long createdAt;
    public final long updatedAt;

    /**
     * Stores the arguments as given without checking them; only fromJson enforces the rules
     * between fields, so direct callers must supply a consistent combination themselves.
     */
    public Message2(
            String messageId,
            String clientMessageId,
            String conversationId,
            String conversationSeq,
            String senderId,
            UserProfile sender,
            MessageType type,
            int status,
            String text,
            Mentions mentions,
            MediaAttachment media,
            UserIdentity contact,
            UserIdentity system,
            ReplyRef quote,
            String recalledBy,
            Long recalledAt,
            Long deletedAt,
            long createdAt,
            long updatedAt
    ) {
        this.messageId = messageId;
        this.clientMessageId = clientMessageId;
        this.conversationId = conversationId;
        this.conversationSeq = conversationSeq;
        this.senderId = senderId;
        this.sender = sender;
        this.type = type;
        this.status = status;
        this.text = text;
        this.mentions = mentions;
        this.media = media;
        this.contact = contact;
        this.system = system;
        this.quote = quote;
        this.recalledBy = recalledBy;
        this.recalledAt = recalledAt;
        this.deletedAt = deletedAt;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    /**
     * ownerId is dereferenced only when the message carries a client_message_id; the method throws
     * ProtocolException on the first field or rule that fails and returns a message only when
     * every check passes.
     */
    public static Message2 fromJson(JSONObject json, String ownerId) throws ProtocolException {
        final String messageId = CompatHelper.readPositiveDecimalString(json, "mid");
        final String clientMessageId =
                CompatHelper.readValidatedString(json, "client_message_id", 128, false);
        final String conversationId =
                CompatHelper.readString(json, "conversation_id", 512, false);
        final String conversationSeq =
                CompatHelper.readPositiveDecimalString(json, "conversation_seq");
        final String senderId =
                CompatHelper.readValidatedString(json, "sender_id", 64, false);
        // The key must be present even when its value is null, so a missing sender is rejected
        // while an explicit null is accepted here and judged later against the type.
        if (!json.has("sender")) {
            throw CompatHelper.protocolError("sender is missing");
        }
        UserProfile sender = null;
        final Object senderValue = json.opt("sender");
        if (senderValue != null && senderValue != JSONObject.NULL) {
            if (!(senderValue instanceof JSONObject)) {
                throw CompatHelper.protocolError("sender must be an object or null");
            }
            sender = UserProfile.fromJson((JSONObject) senderValue);
        }

        final MessageType type = MessageType.fromWireName(CompatHelper.readString(json, "type", 16, false));
        final String statusName = CompatHelper.readString(json, "status", 16, false);
        int status = -1;
        // Tries each code from ArgChecks.validCodes(3) and keeps the first whose Helpers.typeName
        // equals the wire status; if none matches, status stays -1 and the check below rejects the
        // message.
        for (int candidate : ArgChecks.validCodes(3)) {
            if (Helpers.typeName(candidate).equals(statusName)) {
                status = candidate;
                break;
            }
        }
        if (status < 0) {
            throw CompatHelper.protocolError("Message status is invalid");
        }

        final String text = CompatHelper.readNullableString(json, "text");
        final Mentions mentions;
        // Like sender, the key is required but may be null; the same rule is written out inline
        // rather than through optObject.
        if (!json.has("mentions")) {
            throw CompatHelper.protocolError("mentions is missing");
        }
        final Object mentionsValue = json.opt("mentions");
        if (mentionsValue == null || mentionsValue == JSONObject.NULL) {
            mentions = null;
        } else if (mentionsValue instanceof JSONObject) {
            mentions = Mentions.fromJson((JSONObject) mentionsValue);
        } else {
            throw CompatHelper.protocolError("mentions must be an object or null");
        }
        // optObject throws when the media key is absent, so every message must carry the key even
        // if it is null.
        final JSONObject mediaJson = optObject(json, "media");
        final MediaAttachment media = mediaJson == null ? null : MediaAttachment.fromJson(mediaJson);
        final UserIdentity contact;
        // Unlike media and system, an absent contact key is allowed and treated the same as null;
        // a present key still has to be an object or null.
        if (!json.has("contact")) {
            contact = null;
        } else {
            final JSONObject contactJson = optObject(json, "contact");
            contact = contactJson == null ? null : UserIdentity.fromJson(contactJson);
        }
        final JSONObject systemJson = optObject(json, "system");
        final UserIdentity system;
        if (systemJson == null) {
            system = null;
        } else {
            // params must be a JSON object, not null; it is stored as its string form and parsed
            // again by toJson.
            final Object paramsValue = systemJson.opt("params");
            if (!(paramsValue instanceof JSONObject)) {
                throw CompatHelper.protocolError("System message params must be an object");
            }
            system = new UserIdentity(
                    CompatHelper.readString(systemJson, "code", 128, false),
                    CompatHelper.readString(systemJson, "text", 1024, false),
                    paramsValue.toString()
            );
        }
        // The quote is parsed from the whole message object rather than from a sub-object picked
        // out here.
        final ReplyRef quote = ReplyRef.fromJson(json);
        final String recalledBy = CompatHelper.readValidatedString(json, "recalled_by", 64, false);
        final Long recalledAt = CompatHelper.readNullableLong(json, "recalled_at");
        final Long deletedAt = CompatHelper.readNullableLong(json, "deleted_at");
        final long createdAt = CompatHelper.readNonNegativeLong(json, "created_at");
        final long updatedAt = CompatHelper.readNonNegativeLong(json, "updated_at");
        // Example: created_at 100 with updated_at 90 is rejected, while equal times are accepted.
        if (updatedAt < createdAt) {
            throw CompatHelper.protocolError("Message update time is invalid");
        }

        // System messages must have neither senderId nor sender; every other type needs both, with
        // the id matching sender.userId.
        if (type == MessageType.SYSTEM) {
            if (senderId != null || sender != null) {
                throw CompatHelper.protocolError("System message must not have a sender");
            }
        } else if (senderId == null || sender == null || !senderId.equals(sender.userId)) {
            throw CompatHelper.protocolError("Message sender identity is inconsistent");
        }
        // A client message id is accepted only on a message the owner sent; a SYSTEM message with
        // one always fails here, because its null senderId never equals ownerId.
        if (clientMessageId != null && !ownerId.equals(senderId)) {
            throw CompatHelper.protocolError("Foreign message exposed a client message id");
        }
        // A deleted message keeps only its identity and times: every content field and recall
        // field must be null, and deletedAt must be greater than zero.
        if (status == 3) {
            if (
                    text != null ||
                            mentions != null ||
                            media != null ||
                            contact != null ||
                            system != null ||
                            quote != null ||
                            recalledBy != null ||
                            recalledAt != null ||
                            deletedAt == null ||
                            deletedAt <= 0
            ) {
                throw CompatHelper.protocolError("Deleted message payload is inconsistent");
            }
        } else if (status == 2) {
            if (
                    text != null ||
                            mentions != null ||
                            media != null ||
                            contact != null ||
                            system != null ||
                            quote != null ||
                            recalledBy == null ||
                            recalledAt == null ||
                            deletedAt != null
            ) {
                throw CompatHelper.protocolError("Recalled message payload is inconsistent");
            }
        } else {
            // Any other status is a normal message, so neither recall nor deletion metadata may
            // appear.
            if (recalledBy != null || recalledAt != null || deletedAt != null) {
                throw CompatHelper.protocolError("Normal message must not contain recall metadata");
            }
            if (type == MessageType.SYSTEM && quote != null) {
                throw CompatHelper.protocolError("System messages cannot contain a quote");
            }
            // Content must fit the type: TEXT needs text and may carry mentions, media types each
            // need a media object of the matching kind and nothing else, CONTACT needs only
            // contact, and SYSTEM needs only system.
            switch (type) {
                case TEXT:
                    if (text == null || media != null || contact != null || system != null) {
                        throw CompatHelper.protocolError("Message content does not match its type");
                    }
                    break;
                case IMAGE:
                    if (text != null || mentions != null || media == null || !media.isImage() || contact != null || system != null) {
                        throw CompatHelper.protocolError("Message content does not match its type");
                    }
                    break;
                case VOICE:
                    if (text != null || mentions != null || media == null || !media.isAudio() || contact != null || system != null) {
                        throw CompatHelper.protocolError("Message content does not match its type");
                    }
                    break;
                case VIDEO:
                    if (text != null || mentions != null || media == null || !media.isVideo() || contact != null || system != null) {
                        throw CompatHelper.protocolError("Message content does not match its type");
                    }
                    break;
                case FILE:
                    if (text != null || mentions != null || media == null || !media.isDocument() || contact != null || system != null) {
                        throw CompatHelper.protocolError("Message content does not match its type");
                    }
                    break;
                case CONTACT:
                    if (text != null || mentions != null || media != null || contact == null || system != null) {
                        throw CompatHelper.protocolError("Message content does not match its type");
                    }
                    break;
                case SYSTEM:
                    if (text != null || mentions != null || media != null || contact != null || system == null) {
                        throw CompatHelper.protocolError("Message content does not match its type");
                    }
                    break;
                default:
                    // Any other type must carry no content at all
                    if (text != null || mentions != null || media != null || contact != null || system != null) {
                        throw CompatHelper.protocolError("Message content does not match its type");
                    }
                    break;
            }
        }
        // Only the sender may recall, and the recall time must equal updatedAt; recalledAt is
        // unboxed for the comparison, and recalledBy is known to be non-null from the status 2
        // check. A recalled SYSTEM message always fails here because its senderId is null.
        if (status == 2 && (!recalledBy.equals(senderId) || recalledAt != updatedAt)) {
            throw CompatHelper.protocolError("Recall operator or update time is inconsistent");
        }

        return new Message2(
                messageId,
                clientMessageId,
                conversationId,
                conversationSeq,
                senderId,
                sender,
                type,
                status,
                text,
                mentions,
                media,
                contact,
                system,
                quote,
                recalledBy,
                recalledAt,
                deletedAt,
                createdAt,
                updatedAt
        );
    }

    public String getClientMessageId() {
        return clientMessageId;
    }

    /**
     * Requires the key to be present; JSON null yields null, an object is returned as is, and any
     * other value type is rejected.
     */
    public static JSONObject optObject(JSONObject json, String key) throws ProtocolException {
        if (!json.has(key)) {
            throw CompatHelper.protocolError(key + " is missing");
        }
        final Object value = json.opt(key);
        if (value == null || value == JSONObject.NULL) return null;
        if (!(value instanceof JSONObject)) {
            throw CompatHelper.protocolError(key + " must be an object or null");
        }
        return (JSONObject) value;
    }

    /**
     * Returns true only when both messages have status 1, so it is false whenever either side is
     * recalled or deleted. It compares media through isSameAs, contact through its three identity
     * fields and quote through five fields, and leaves out the sender profile, the system payload
     * and the recall fields.
     */
    public boolean equalsContent(Message2 other) {
        return messageId.equals(other.messageId)
                && conversationSeq.equals(other.conversationSeq)
                && conversationId.equals(other.conversationId)
                && objectsEqual(clientMessageId, other.clientMessageId)
                && objectsEqual(senderId, other.senderId)
                && type == other.type
                && status == 1
                && other.status == 1
                && objectsEqual(text, other.text)
                && objectsEqual(mentions, other.mentions)
                && (media == null ? other.media == null : other.media != null && media.isSameAs(other.media))
                && (contact == null ? other.contact == null : other.contact != null
                && contact.serverUrl.equals(other.contact.serverUrl)
                && contact.userId.equals(other.contact.userId)
                && objectsEqual(contact.userHash, other.contact.userHash))
                && (quote == null ? other.quote == null : other.quote != null
                && quote.messageId.equals(other.quote.messageId)
                && quote.senderId.equals(other.quote.senderId)
                && quote.text.equals(other.quote.text)
                && quote.type == other.quote.type
                && objectsEqual(quote.preview, other.quote.preview))
                && createdAt == other.createdAt
                && updatedAt == other.updatedAt;
    }

    /**
     * Holds only when both copies are recalled, share an identity, and agree on the recaller, the
     * recall time and updatedAt.
     */
    public boolean isSameRecall(Message2 other) {
        return isSameIdentity(other) && status == 2 && other.status == 2
                && objectsEqual(recalledBy, other.recalledBy)
                && objectsEqual(recalledAt, other.recalledAt)
                && updatedAt == other.updatedAt;
    }

    /**
     * Compares only fields that stay fixed for one message; status, content and updatedAt are left
     * out, so a recalled or edited copy still has the same identity.
     */
    public boolean isSameIdentity(Message2 other) {
        return messageId.equals(other.messageId)
                && conversationSeq.equals(other.conversationSeq)
                && conversationId.equals(other.conversationId)
                && objectsEqual(clientMessageId, other.clientMessageId)
                && objectsEqual(senderId, other.senderId)
                && type == other.type
                && createdAt == other.createdAt;
    }

    /**
     * Null-safe equality in which two nulls are equal and a single null never matches.
     */
    public static boolean objectsEqual(Object left, Object right) {
        return left == null ? right == null : left.equals(right);
    }

    /**
     * For a system message the summary text is compared with the system text held in
     * system.userId; for other types it is compared with text. The file name comes from the media
     * or is null when there is none.
     */
    public boolean matches(MessageSummary summary) {
        final String fileName = media == null ? null : media.fileName;
        final String summaryText = type == MessageType.SYSTEM && system != null
                ? system.userId
                : text;
        return messageId.equals(summary.mid)
                && conversationSeq.equals(summary.conversationSeq)
                && objectsEqual(senderId, summary.senderId)
                && type == summary.type
                && status == summary.status
                && objectsEqual(summaryText, summary.text)
                && objectsEqual(fileName, summary.fileName)
                && createdAt == summary.createdAt
                && updatedAt == summary.updatedAt;
    }

    /**
     * Writes every key, using JSONObject.NULL for empty values, and writes status through
     * Helpers.typeName, the same mapping fromJson searches, so the output keeps the key layout
     * that fromJson checks for.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("mid", messageId)
                .put("client_message_id", clientMessageId == null ? JSONObject.NULL : clientMessageId)
                .put("conversation_id", conversationId)
                .put("conversation_seq", conversationSeq)
                .put("sender_id", senderId == null ? JSONObject.NULL : senderId)
                .put("sender", sender == null ? JSONObject.NULL : sender.toJson())
                .put("type", type.wireName)
                .put("status", Helpers.typeName(status))
                .put("text", text == null ? JSONObject.NULL : text)
                .put("mentions", mentions == null ? JSONObject.NULL : mentions.toJson())
                .put("media", media == null ? JSONObject.NULL : media.toJson())
                .put("contact", contact == null ? JSONObject.NULL : contact.toJson())
                .put(
                        "system",
                        system == null
                                ? JSONObject.NULL
                                : new JSONObject()
                                .put("code", system.serverUrl)
                                .put("text", system.userId)
                                .put("params", new JSONObject(system.userHash))
                )
                .put("quote", quote == null ? JSONObject.NULL : quote.toJson())
                .put("recalled_by", recalledBy == null ? JSONObject.NULL : recalledBy)
                .put("recalled_at", recalledAt == null ? JSONObject.NULL : recalledAt)
                .put("deleted_at", deletedAt == null ? JSONObject.NULL : deletedAt)
                .put("created_at", createdAt)
                .put("updated_at", updatedAt);
    }

    /**
     * Returns this unchanged when the message has no sender, when the ids differ, or when merge
     * returns the same profile instance; otherwise it builds a copy that differs only in the
     * merged sender.
     */
    public Message2 withUpdatedSender(UserProfile updatedSender) throws ProtocolException {
        if (sender == null || senderId == null || !senderId.equals(updatedSender.userId)) return this;
        final UserProfile merged = sender.merge(updatedSender);
        if (merged == sender) return this;
        return new Message2(
                messageId,
                clientMessageId,
                conversationId,
                conversationSeq,
                senderId,
                merged,
                type,
                status,
                text,
                mentions,
                media,
                contact,
                system,
                quote,
                recalledBy,
                recalledAt,
                deletedAt,
                createdAt,
                updatedAt
        );
    }
}

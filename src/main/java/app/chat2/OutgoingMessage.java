/*
 * Rebuilds a cached outgoing chat message from JSON, checks it, and writes it back out, along with
 * its send status, creation time, upload progress and the server message that confirmed it.
 * fromJson builds the type-specific OutgoingMessage3, attaches media and the reply reference, then
 * checks progress, status and confirmation. create starts a new record in status 1, and
 * afterVideoPreparation and withUploadProgress return updated copies instead of changing this one.
 * validateConfirmation enforces that only status 3 carries a confirmed server message.
 */
package app.chat2;

import app.compat.CompatHelper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All fields are final; every update returns a new instance.
 */
public final class OutgoingMessage {

    public final OutgoingMessage3 message;
    public final long createdAt;
    /**
     * Delivery status code, named by deliveryStatusName: 1 sending, 2 failed, 3 sent.
     */
    public final int status;
    /**
     * Upload percentage from 0 to 100. For video, 0 to 25 is the preparation share and the upload
     * fills 25 to 100.
     */
    public final int uploadProgress;
    /**
     * Server copy of the message; fromJson and validateConfirmation allow it only with status 3.
     */
    public final Message2 confirmedMessage;

    public OutgoingMessage(OutgoingMessage3 message, long createdAt, int status, int uploadProgress, Message2 confirmedMessage) {
        this.message = message;
        this.createdAt = createdAt;
        this.status = status;
        this.uploadProgress = uploadProgress;
        this.confirmedMessage = confirmedMessage;
    }

    /**
     * Parses a cached record and throws ProtocolException on any missing, out-of-range or
     * inconsistent field. cachedAuthorId is also passed to the confirmed message parser.
     */
    public static OutgoingMessage fromJson(JSONObject value, String cachedAuthorId) throws ProtocolException {
        MessageType type = MessageType.fromWireName(CompatHelper.readString(value, "type", 16, false));
        String conversationId = CompatHelper.readString(value, "conversation_id", 512, false);
        String clientMessageId = CompatHelper.readString(value, "client_message_id", 128, false);
        ReplyRef quote = ReplyRef.fromJson(value);
        OutgoingMessage3 outgoing;
        if (type == MessageType.TEXT) {
            // The mentions key must be present even when there are no mentions, and then it holds
            // null. Both an absent key and a value of the wrong type are rejected.
            if (!value.has("mentions")) {
                throw CompatHelper.protocolError("Cached mentions are missing");
            }
            Object mentionsValue = value.opt("mentions");
            Mentions mentions;
            if (mentionsValue instanceof JSONObject) {
                mentions = Mentions.fromJson((JSONObject) mentionsValue);
            } else if (mentionsValue == null || mentionsValue == JSONObject.NULL) {
                mentions = null;
            } else {
                throw CompatHelper.protocolError("Cached mentions must be an object or null");
            }
            outgoing = OutgoingMessage3.createText(
                    conversationId,
                    clientMessageId,
                    CompatHelper.readString(value, "text", 20000, true),
                    mentions);
        } else if (type == MessageType.CONTACT) {
            // Contact messages are built directly, so the ids are checked here through
            // validateIds, and the conversation id it returns is the one stored.
            UserIdentity contact = UserIdentity.fromJson(CompatHelper.readObject(value, "contact"));
            String checkedConversationId = OutgoingMessage3.validateIds(conversationId, clientMessageId);
            outgoing = new OutgoingMessage3(
                    checkedConversationId,
                    clientMessageId,
                    MessageType.CONTACT,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    contact,
                    null,
                    false);
        } else if (type == MessageType.IMAGE) {
            String localUri = CompatHelper.readString(value, "local_uri", 4096, false);
            outgoing = withMedia(
                    value,
                    OutgoingMessage3.createImage(
                            CompatHelper.readNonNegativeLong(value, "maximum_upload_bytes"),
                            conversationId,
                            clientMessageId,
                            localUri));
        } else if (type == MessageType.VOICE) {
            outgoing = withMedia(
                    value,
                    OutgoingMessage3.createVoice(
                            conversationId,
                            clientMessageId,
                            CompatHelper.readString(value, "local_uri", 4096, false),
                            CompatHelper.readNonNegativeLong(value, "local_duration_ms"),
                            CompatHelper.readNonNegativeLong(value, "maximum_upload_bytes"),
                            CompatHelper.readNonNegativeLong(value, "maximum_duration_ms")));
        } else if (type == MessageType.VIDEO) {
            // An absent preparation flag counts as false, so a record without the key loads as a
            // ready video.
            boolean preparing = value.has("video_preparation_pending") && CompatHelper.readBoolean(value, "video_preparation_pending");
            String localUri = CompatHelper.readString(value, "local_uri", 4096, false);
            String fileName = CompatHelper.readString(value, "local_file_name", 255, false);
            long fileSize = CompatHelper.readNonNegativeLong(value, "local_file_size");
            long maxUpload = CompatHelper.readNonNegativeLong(value, "maximum_upload_bytes");
            String thumbnail = CompatHelper.readValidatedString(value, "local_thumbnail_uri", 4096, false);
            outgoing = withMedia(
                    value,
                    preparing
                            ? OutgoingMessage3.createPendingVideo(conversationId, clientMessageId, localUri, fileName, fileSize, maxUpload, thumbnail)
                            : OutgoingMessage3.createVideo(conversationId, clientMessageId, localUri, fileName, fileSize, maxUpload, thumbnail));
        } else if (type == MessageType.FILE) {
            outgoing = withMedia(
                    value,
                    OutgoingMessage3.createFile(
                            conversationId,
                            clientMessageId,
                            CompatHelper.readString(value, "local_uri", 4096, false),
                            CompatHelper.readString(value, "local_file_name", 255, false),
                            CompatHelper.readNonNegativeLong(value, "local_file_size"),
                            CompatHelper.readNonNegativeLong(value, "maximum_upload_bytes")));
        } else {
            throw CompatHelper.protocolError("Cached outgoing message type is unsupported");
        }
        // The reply reference was parsed before the type branch and is attached here, so it
        // applies to every type.
        outgoing = outgoing.withReplyRef(quote);
        long createdAt = CompatHelper.readNonNegativeLong(value, "created_at");
        if (createdAt < 0L) {
            throw CompatHelper.protocolError("Outgoing creation time is invalid");
        }
        int progress = CompatHelper.readIntInRange(value, "upload_progress", 0, 100);
        String statusName = CompatHelper.readString(value, "status", 16, false);
        Message2 confirmed = null;
        int statusId = -1;
        // Finds the status code whose cache name equals the stored string. With no match, statusId
        // stays -1 and the record is rejected.
        for (int candidate : ArgChecks.validCodes(3)) {
            if (deliveryStatusName(candidate).equals(statusName)) {
                statusId = candidate;
                break;
            }
        }
        if (statusId < 0) {
            throw CompatHelper.protocolError("Outgoing message status is invalid");
        }
        // A video still being prepared cannot be past the 25 percent preparation share; for
        // example, progress 30 with preparing set fails.
        if (outgoing.preparing && progress > 25) {
            throw CompatHelper.protocolError("Pending video preparation progress is invalid");
        }
        // confirmed_message must be present as a key and must be an object or null. An object is
        // parsed with the same cachedAuthorId.
        Object confirmedValue = value.opt("confirmed_message");
        if (confirmedValue instanceof JSONObject) {
            confirmed = Message2.fromJson((JSONObject) confirmedValue, cachedAuthorId);
        } else if (confirmedValue != null && confirmedValue != JSONObject.NULL) {
            throw CompatHelper.protocolError("confirmed_message must be an object or null");
        } else if (!value.has("confirmed_message")) {
            throw CompatHelper.protocolError("confirmed_message is missing");
        }
        // A cached status of 1 is restored as status 2.
        if (statusId == 1) {
            statusId = 2;
        }
        // Runs after the status remap, so a record cached as sending that carries a confirmed
        // message is checked as status 2 and rejected.
        validateConfirmation(outgoing, statusId, confirmed, cachedAuthorId);
        return new OutgoingMessage(outgoing, createdAt, statusId, progress, confirmed);
    }

    /**
     * Reads the record's media key: an object is parsed into a MediaAttachment, and null keeps the
     * message without media. A missing key or any other type throws.
     */
    public static OutgoingMessage3 withMedia(JSONObject value, OutgoingMessage3 outgoing) throws ProtocolException {
        if (!value.has("media")) {
            throw CompatHelper.protocolError("Outgoing media is missing");
        }
        Object media = value.opt("media");
        if (media instanceof JSONObject) {
            return outgoing.withMedia(MediaAttachment.fromJson((JSONObject) media));
        }
        if (media == null || media == JSONObject.NULL) {
            return outgoing;
        }
        throw CompatHelper.protocolError("Outgoing media must be an object or null");
    }

    /**
     * Starts a new record in status 1 (sending) with no confirmation. Starting progress: a
     * preparing video gets 0, a ready video that needs upload gets 25, any other upload type gets
     * 0, and a message with nothing to upload gets 100.
     */
    public static OutgoingMessage create(OutgoingMessage3 outgoing, long now) throws ProtocolException {
        if (now < 0L) {
            throw CompatHelper.protocolError("Outgoing creation time is invalid");
        }
        int progress = outgoing.preparing ? 0 : outgoing.needsUpload() ? outgoing.type == MessageType.VIDEO ? 25 : 0 : 100;
        return new OutgoingMessage(outgoing, now, 1, progress, null);
    }

    /**
     * Status 3 needs a confirmed message with the same conversation and client ids, matching
     * content per matches, confirmed status 1, and a sender equal to cachedAuthorId when that is
     * non-null. Any other status must carry no confirmed message.
     */
    public static void validateConfirmation(
            OutgoingMessage3 outgoing,
            int status,
            Message2 confirmed,
            String cachedAuthorId) throws ProtocolException {
        if (status == 3) {
            if (confirmed == null
                    || !outgoing.conversationId.equals(confirmed.conversationId)
                    || !outgoing.clientMessageId.equals(confirmed.clientMessageId)
                    || !outgoing.matches(confirmed)
                    || (cachedAuthorId != null && !cachedAuthorId.equals(confirmed.senderId))
                    || confirmed.status != 1) {
                throw CompatHelper.protocolError("Confirmed outgoing message is inconsistent");
            }
        } else if (confirmed != null) {
            throw CompatHelper.protocolError("Unconfirmed outgoing message contains a server message");
        }
    }

    /**
     * Prefers the size reported on the attached media and falls back to the local file size.
     * Either may be null, so the result can be null.
     */
    public final Long getFileSize() {
        return message.media != null && message.media.size != null ? message.media.size : message.fileSize;
    }

    /**
     * Swaps in the prepared video only while this record is sending and still preparing, and only
     * if the new message is a ready video with the same ids. Progress rises to at least 25 (for
     * example, 10 becomes 25) and the confirmation is set to null.
     */
    public final OutgoingMessage afterVideoPreparation(OutgoingMessage3 prepared) throws ProtocolException {
        if (message.preparing
                && !prepared.preparing
                && prepared.type == MessageType.VIDEO
                && message.conversationId.equals(prepared.conversationId)
                && message.clientMessageId.equals(prepared.clientMessageId)
                && status == 1) {
            return new OutgoingMessage(prepared, createdAt, status, Math.max(uploadProgress, 25), null);
        }
        throw CompatHelper.protocolError("Outgoing video preparation state changed");
    }

    /**
     * Writes each nullable field as JSON null rather than leaving it out, because fromJson
     * requires keys such as mentions, media and confirmed_message to be present.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject()
                .put("conversation_id", message.conversationId)
                .put("client_message_id", message.clientMessageId)
                .put("type", message.type.wireName)
                .put("text", message.text == null ? JSONObject.NULL : message.text)
                .put("mentions", message.replyInfo == null ? JSONObject.NULL : message.replyInfo.toJson())
                .put("local_uri", message.localUri == null ? JSONObject.NULL : message.localUri)
                .put("local_thumbnail_uri", message.thumbnailUri == null ? JSONObject.NULL : message.thumbnailUri)
                .put("video_preparation_pending", message.preparing)
                .put("local_duration_ms", message.duration == null ? JSONObject.NULL : message.duration)
                .put("local_file_name", message.fileName == null ? JSONObject.NULL : message.fileName)
                .put("local_file_size", message.fileSize == null ? JSONObject.NULL : message.fileSize);
        Object uploadLimit;
        // Only text messages may lack an upload limit; any other type without one throws
        // IllegalStateException instead of producing JSON.
        if (message.type == MessageType.TEXT) {
            uploadLimit = JSONObject.NULL;
        } else {
            uploadLimit = message.uploadLimit;
            if (uploadLimit == null) {
                throw new IllegalStateException("Not a media command");
            }
        }
        return json
                .put("maximum_upload_bytes", uploadLimit)
                .put("maximum_duration_ms", message.maxDurationMs == null ? JSONObject.NULL : message.maxDurationMs)
                .put("media", message.media == null ? JSONObject.NULL : message.media.toJson())
                .put("contact", message.contact == null ? JSONObject.NULL : message.contact.toJson())
                .put("quote", message.replyRef == null ? JSONObject.NULL : message.replyRef.toJson())
                .put("upload_progress", uploadProgress)
                .put("created_at", createdAt)
                .put("status", deliveryStatusName(status))
                .put("confirmed_message", confirmedMessage == null ? JSONObject.NULL : confirmedMessage.toJson());
    }

    /**
     * Accepts raw upload progress from 0 to 100, only for image, voice, video and file messages
     * that are not preparing.
     */
    public final OutgoingMessage withUploadProgress(int progress) throws ProtocolException {
        MessageType type = message.type;
        if (type != MessageType.IMAGE && type != MessageType.VOICE && type != MessageType.VIDEO && type != MessageType.FILE
                || message.preparing || progress < 0 || progress > 100) {
            throw CompatHelper.protocolError("Outgoing upload progress is invalid");
        }
        // Video progress keeps the first quarter for preparation.
        int mapped = type == MessageType.VIDEO ? 25 + progress * 75 / 100 : progress;
        // Progress never moves backwards: a mapped value at or below the current one returns this
        // same instance.
        return mapped <= uploadProgress
                ? this
                : new OutgoingMessage(message, createdAt, status, mapped, confirmedMessage);
    }

    /**
     * Cache name of an outgoing record's delivery status: 1 sending, 2 failed, 3 sent (confirmed
     * by the server). fromJson matches the cached name against these, and toJson writes them.
     */
    public static String deliveryStatusName(int status) {
        switch (status) {
            case 1:
                return "sending";
            case 2:
                return "failed";
            case 3:
                return "sent";
            default:
                throw new IllegalArgumentException("Unknown outgoing status " + status);
        }
    }
}

/*
 * Builds JSON request bodies and URL paths for chat SDK endpoints and hands each one to a shared
 * ChatSdkDispatcher's submitRequest, together with a response parser and a result dispatcher,
 * returning a CancellableRequest. Input checks run before encoding, so bad arguments throw
 * IllegalArgumentException and no request is built. JSON encoding failures are rethrown as
 * IllegalStateException. Many endpoints go through the generic helpers sendRequest,
 * sendCallRequest, sendGroupInvite and updateGroupField. Static helpers encode string fields to
 * UTF-8 JSON and URL-encode query values.
 */
package app.chat2;


import app.auth.User;
import app.home.sync.HomeSnapshotStore;
import app.image.MultiTypeHandler;

import app.session.SessionTask;
import app.settings.ConversationSettingUpdate;
import app.media.codec.CallbackHolder;

import app.tasks.CaptureSessionTask;


import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its only field is the final transport, so per-request state lives in the parser and dispatcher
 * objects each method creates for its single call.
 */
public final class ChatRequestBuilder {
    /**
     * Set once in the constructor. Each request method ends in this object's submitRequest, either
     * directly or through sendRequest, sendCallRequest, sendGroupInvite or updateGroupField.
     */
    public final ChatSdkDispatcher transport;

    // Every variant is configured with the same dispatcher.
    public ChatRequestBuilder(int variant) {
        // Values outside 1 to 12, negative ones included, reach the default branch. Each branch
        // assigns transport exactly once and then returns, which the final field requires.
        switch (variant) {
            case 1: {
                ChatSdkDispatcher dispatcher = new ChatSdkDispatcher(20);
                transport = dispatcher;
                return;
            }
            case 2: {
                ChatSdkDispatcher dispatcher = new ChatSdkDispatcher(20);
                transport = dispatcher;
                return;
            }
            case 3: {
                ChatSdkDispatcher dispatcher = new ChatSdkDispatcher(20);
                transport = dispatcher;
                return;
            }
            case 4: {
                ChatSdkDispatcher dispatcher = new ChatSdkDispatcher(20);
                transport = dispatcher;
                return;
            }
            case 5: {
                ChatSdkDispatcher dispatcher = new ChatSdkDispatcher(20);
                transport = dispatcher;
                return;
            }
            case 6: {
                ChatSdkDispatcher dispatcher = new ChatSdkDispatcher(20);
                transport = dispatcher;
                return;
            }
            case 7: {
                ChatSdkDispatcher dispatcher = new ChatSdkDispatcher(20);
                transport = dispatcher;
                return;
            }
            case 8: {
                ChatSdkDispatcher dispatcher = new ChatSdkDispatcher(20);
                transport = dispatcher;
                return;
            }
            case 9: {
                ChatSdkDispatcher dispatcher = new ChatSdkDispatcher(20);
                transport = dispatcher;
                return;
            }
            case 10: {
                ChatSdkDispatcher dispatcher = new ChatSdkDispatcher(20);
                transport = dispatcher;
                return;
            }
            case 11: {
                ChatSdkDispatcher dispatcher = new ChatSdkDispatcher(20);
                transport = dispatcher;
                return;
            }
            case 12: {
                ChatSdkDispatcher dispatcher = new ChatSdkDispatcher(20);
                transport = dispatcher;
                return;
            }
            default:
                transport = new ChatSdkDispatcher(20);
                return;
        }
    }

    /**
     * Wraps one key and value as a one-key JSON object and returns its UTF-8 bytes; for example,
     * key "token" and value "abc" give the bytes of {"token":"abc"}. JSONException is rethrown
     * unchecked, so callers need no try block.
     */
    public static byte[] encodeField(String key, String value) {
        try {
            return new JSONObject()
                    .put(key, value)
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException exception) {
            throw new IllegalStateException(
                    "Unable to encode group invite request",
                    exception
            );
        }
    }

    /**
     * Reads the varargs as alternating keys and values: ("a","1","b","2") becomes
     * {"a":"1","b":"2"}. A repeated key keeps its last value because put overwrites it. Zero
     * arguments give {}. An odd count makes the last key index past the array and throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte[] encodeFields(String... fields) {
        JSONObject fieldsObject = new JSONObject();

        try {
            for (
                    int fieldIndex = 0;
                    fieldIndex < fields.length;
                    fieldIndex += 2
            ) {
                fieldsObject.put(
                        fields[fieldIndex],
                        fields[fieldIndex + 1]
                );
            }
        } catch (JSONException exception) {
            throw new IllegalStateException(
                    "Unable to encode friend request",
                    exception
            );
        }

        return fieldsObject.toString().getBytes(
                StandardCharsets.UTF_8
        );
    }

    /**
     * Form-encodes the value with URLEncoder, so a space becomes + and reserved characters are
     * percent-escaped: "a b&c" gives "a+b%26c". Every query parameter value built in this class
     * goes through here.
     */
    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(
                    value,
                    "UTF-8"
            );
        } catch (UnsupportedEncodingException exception) {
            throw new IllegalStateException(
                    "UTF-8 is unavailable",
                    exception
            );
        }
    }

    /**
     * Gives the same result as urlEncode for any input, with the same unchecked wrapping of the
     * charset exception.
     */
    public static String encodeUrlComponent(String value) {
        try {
            return URLEncoder.encode(
                    value,
                    "UTF-8"
            );
        } catch (UnsupportedEncodingException exception) {
            throw new IllegalStateException(
                    "UTF-8 is unavailable",
                    exception
            );
        }
    }

    /**
     * Serializes an outgoing message into the send body, then submits it with a
     * MessageActionHandler built from the message and session and a ChatSdkDispatcher wrapping the
     * caller's operation. Which payload field is written depends on message.type. A type whose
     * required payload is absent fails before any request exists.
     */
    public CancellableRequest sendMessage(
            String baseUrl,
            SessionTask authInfo,
            OutgoingMessage3 message,
            CursorUpdate operation
    ) {
        MessageType messageType = message.type;

        byte[] body;
        try {
            // These three identity fields go on every message whatever its type. The type is sent
            // by its wireName, not by the enum constant's Java name.
            JSONObject requestBody = new JSONObject()
                    .put("conversation_id", message.conversationId)
                    .put("client_message_id", message.clientMessageId)
                    .put("type", messageType.wireName);

            ReplyRef reference = message.replyRef;
            // A reply reference adds quote_mid for any message type, text or not.
            if (reference != null) {
                requestBody.put("quote_mid", (String) reference.messageId);
            }

            // A non-text message needs a payload specific to its type. Example: a VOICE message
            // with media set sends media.toJson(), while the same message with media null falls to
            // the else branch and throws.
            if (messageType != MessageType.TEXT) {
                // A CONTACT message sends the value of its contact's serverUrl under the key
                // contact_user_id.
                if (
                        messageType == MessageType.CONTACT &&
                                message.contact != null
                ) {
                    requestBody.put(
                            "contact_user_id",
                            message.contact.serverUrl
                    );
                } else if (
                        (
                                messageType == MessageType.IMAGE
                                        || messageType == MessageType.VOICE
                                        || messageType == MessageType.VIDEO
                                        || messageType == MessageType.FILE
                        ) &&
                                message.media != null
                ) {
                    requestBody.put(
                            "media",
                            message.media.toJson()
                    );
                } else {
                    // Reached for CONTACT without a contact, for a media type without media, or
                    // for any other non-text type. This IllegalStateException is not a
                    // JSONException, so it leaves the method unchanged rather than being rewrapped
                    // below.
                    throw new IllegalStateException(
                            "Message is not ready to send"
                    );
                }
            } else {
                // Text messages send the text and, when replyInfo is present, its mentions JSON.
                // The contact and media fields are not read on this path.
                requestBody.put("text", message.text);

                Mentions mentions = message.replyInfo;
                if (mentions != null) {
                    requestBody.put(
                            "mentions",
                            mentions.toJson()
                    );
                }
            }

            body = requestBody.toString().getBytes(
                    StandardCharsets.UTF_8
            );
        } catch (JSONException exception) {
            throw new IllegalStateException(
                    "Message send request is not JSON encodable",
                    exception
            );
        }

        // The response handler receives the message itself and the session, while the response
        // dispatcher receives only the caller's operation. Both are passed to submitRequest in
        // that order.
        MessageActionHandler dispatcher = new MessageActionHandler(
                message,
                8,
                authInfo
        );

        ChatSdkDispatcher responseDispatcher =
                new ChatSdkDispatcher(14, operation);

        return transport.submitRequest(
                baseUrl,
                authInfo,
                "POST",
                "/app/sdk/messages/send",
                body,
                "message send",
                dispatcher,
                responseDispatcher
        );
    }

    /**
     * Sends the block state as an absolute boolean with the user id and goes through sendRequest's
     * generic parser and dispatcher.
     */
    public CancellableRequest setUserBlocked(
            String baseUrl,
            SessionTask authInfo,
            String userId,
            boolean blocked,
            SessionRef operation
    ) {
        byte[] body;
        try {
            body = new JSONObject()
                    .put("user_id", userId)
                    .put("blocked", blocked)
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException exception) {
            throw new IllegalStateException(
                    "Unable to encode user block state",
                    exception
            );
        }

        return sendRequest(
                baseUrl,
                authInfo,
                "POST",
                "/app/sdk/friends/block",
                body,
                "user block state",
                operation
        );
    }

    /**
     * Sends only the profile fields that differ from the session's current user, which is read
     * from authInfo.target and cast to User. If nothing differs, the method throws
     * IllegalArgumentException instead of sending an empty body.
     */
    public CancellableRequest updateCurrentUserProfile(
            String baseUrl,
            SessionTask authInfo,
            User profile,
            SessionTask operation
    ) {
        // Checked first because authInfo.target is dereferenced right after. A null session fails
        // here with a message that names the parameter.
        Objects.requireNonNull(authInfo, "authInfo");
        Object username = profile.username;
        User currentProfile = (User) authInfo.target;

        JSONObject requestBody = new JSONObject();
        try {
            String currentUsername = currentProfile.username;
            String avatar = profile.avatar;
            String nickname = profile.nickname;

            // Username is compared null-safely. A null new username is sent as JSONObject.NULL, so
            // the body carries an explicit JSON null rather than leaving the key out.
            if (!Objects.equals(currentUsername, username)) {
                requestBody.put(
                        "username",
                        username == null ? JSONObject.NULL : username
                );
            }
            // Unlike username, avatar and signature, nickname is compared with equals on the
            // current value, so the current profile's nickname must be non-null when this runs.
            if (!currentProfile.nickname.equals(nickname)) {
                requestBody.put("nickname", nickname);
            }
            if (!Objects.equals(currentProfile.avatar, avatar)) {
                requestBody.put("avatar", avatar);
            }

            // A missing signature compares as an empty one.
            String currentSignature = currentProfile.signature;
            // Example: a current null and a new "" compare equal and add nothing. A current "hi"
            // and a new null turn the new value into "", so signature "" is sent.
            String signature = "";
            if (currentSignature == null) {
                currentSignature = "";
            }
            String newSignature = profile.signature;
            if (newSignature != null) {
                signature = newSignature;
            }
            if (!currentSignature.equals(signature)) {
                requestBody.put("signature", signature);
            }
        } catch (JSONException exception) {
            throw new IllegalStateException(
                    "Unable to encode current user profile",
                    exception
            );
        }

        // Example: a profile that matches the current one in every compared field leaves the
        // object empty and ends here, before a parser, dispatcher or request is created.
        if (requestBody.length() == 0) {
            throw new IllegalArgumentException(
                    "Current user profile update is empty"
            );
        }

        byte[] body = requestBody.toString().getBytes(
                StandardCharsets.UTF_8
        );
        // The qualified name selects app.media.codec.CallbackAdapter, a different type from the
        // unqualified CallbackAdapter used in updateGroupField. It is given the submitted profile,
        // while the dispatcher is given the caller's operation.
        Fetcher parser =
                new app.media.codec.CallbackAdapter(18, profile);
        HomeSnapshotStore dispatcher =
                new HomeSnapshotStore(23, operation);

        return transport.submitRequest(
                baseUrl,
                authInfo,
                "POST",
                "/app/sdk/users/me",
                body,
                "current user profile update",
                parser,
                dispatcher
        );
    }

    /**
     * Generic single-field group update. The body is {"group_id": groupId, fieldName: value},
     * posted to the caller's path. operationName is both the request label and an input to the
     * CaptureSessionTask parser, so callers such as updateGroupAnnouncement set all three
     * together.
     */
    public CancellableRequest updateGroupField(
            String baseUrl,
            SessionTask authInfo,
            String groupId,
            String fieldName,
            String value,
            String path,
            String operationName,
            ResultCallback completion
    ) {
        byte[] body;
        try {
            body = new JSONObject()
                    .put("group_id", groupId)
                    .put(fieldName, value)
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException exception) {
            throw new IllegalStateException(
                    "Unable to encode group profile update",
                    exception
            );
        }

        CaptureSessionTask parser =
                new CaptureSessionTask(
                        operationName,
                        groupId,
                        authInfo,
                        4
                );

        CallbackAdapter dispatcher =
                new CallbackAdapter(
                        completion,
                        1
                );

        return transport.submitRequest(
                baseUrl,
                authInfo,
                "POST",
                path,
                body,
                operationName,
                parser,
                dispatcher
        );
    }

    /**
     * Posts one conversation state action. Optional fields are added only when the command carries
     * them, so an absent value never appears as a key in the body.
     */
    public CancellableRequest updateConversationState(
            String baseUrl,
            SessionTask authInfo,
            String conversationId,
            ConversationSettingUpdate command,
            CallbackHolder completion
    ) {
        Objects.requireNonNull(command, "command");
        // Length is counted in UTF-16 units, so an id of 1 to 512 chars passes. An empty id fails
        // here, and a null one throws NullPointerException from isEmpty.
        if (conversationId.isEmpty() || conversationId.length() > 512) {
            throw new IllegalArgumentException(
                    "conversationId is invalid"
            );
        }

        byte[] body;
        try {
            JSONObject requestBody = new JSONObject()
                    .put("conversation_id", conversationId)
                    .put("action", Helpers.actionName(command.action));

            // These casts require readSeq to hold a String, announcementUpdatedAt a Long and value
            // a Boolean. Any other runtime type throws ClassCastException before the body is
            // built.
            String readSeq = (String) command.readSeq;
            if (readSeq != null) {
                requestBody.put("read_seq", readSeq);
            }

            Long announcementUpdatedAt = (Long) command.announcementUpdatedAt;
            if (announcementUpdatedAt != null) {
                requestBody.put(
                        "announcement_updated_at",
                        announcementUpdatedAt
                );
            }

            Boolean value = (Boolean) command.value;
            if (value != null) {
                requestBody.put("value", value);
            }

            body = requestBody.toString().getBytes(
                    StandardCharsets.UTF_8
            );
        } catch (JSONException exception) {
            throw new IllegalStateException(
                    "Conversation state request is not JSON encodable",
                    exception
            );
        }

        // The parser gets the whole command and the dispatcher gets the caller's completion. The
        // label stays "conversation read state" whatever the action is.
        Fetcher parser =
                new app.media.codec.CallbackAdapter(17, command);
        HomeSnapshotStore dispatcher =
                new HomeSnapshotStore(22, completion);

        return transport.submitRequest(
                baseUrl,
                authInfo,
                "POST",
                "/app/sdk/conversations/state",
                body,
                "conversation read state",
                parser,
                dispatcher
        );
    }

    /**
     * Promotions and demotions travel in one request, and each list is encoded as a JSON array in
     * its given order.
     */
    public CancellableRequest changeGroupAdmins(
            String baseUrl,
            SessionTask authInfo,
            String groupId,
            ArrayList<String> promoteIds,
            ArrayList<String> demoteIds,
            ResultCallback completion
    ) {
        // The bound applies to the combined size: 300 promotions plus 199 demotions (499) pass,
        // 300 plus 200 (500) fail, and two empty lists (0) fail. Only the size is checked, so the
        // same id may appear in both lists.
        int changeCount = demoteIds.size() + promoteIds.size();
        if (changeCount < 1 || changeCount > 499) {
            throw new IllegalArgumentException(
                    "administrator changes are invalid"
            );
        }

        JSONObject requestBody = new JSONObject();
        try {
            requestBody
                    .put("group_id", groupId)
                    .put("promote_ids", new JSONArray(promoteIds))
                    .put("demote_ids", new JSONArray(demoteIds));
        } catch (JSONException exception) {
            throw new IllegalStateException(
                    "Unable to encode administrator changes",
                    exception
            );
        }

        byte[] body = requestBody.toString().getBytes(
                StandardCharsets.UTF_8
        );

        GroupUpdateParser parser =
                new GroupUpdateParser(
                        groupId,
                        authInfo,
                        3
                );

        ChatSdkDispatcher dispatcher =
                new ChatSdkDispatcher(
                        5,
                        completion
                );

        return transport.submitRequest(
                baseUrl,
                authInfo,
                "POST",
                "/app/sdk/groups/admins",
                body,
                "group administrator change",
                parser,
                dispatcher
        );
    }

    /**
     * Sets a group-wide mute flag. The body holds group_id and the boolean all_muted, and the
     * response goes through a GroupUpdateParser bound to this group and session.
     */
    public CancellableRequest setGroupAllMuted(
            String baseUrl,
            SessionTask authInfo,
            String groupId,
            boolean allMuted,
            ResultCallback completion
    ) {
        byte[] body;
        try {
            body = new JSONObject()
                    .put("group_id", groupId)
                    .put("all_muted", allMuted)
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException exception) {
            throw new IllegalStateException(
                    "Unable to encode all-muted update",
                    exception
            );
        }

        GroupUpdateParser parser =
                new GroupUpdateParser(
                        groupId,
                        authInfo,
                        2
                );

        ChatSdkDispatcher dispatcher =
                new ChatSdkDispatcher(
                        6,
                        completion
                );

        return transport.submitRequest(
                baseUrl,
                authInfo,
                "POST",
                "/app/sdk/groups/all-muted",
                body,
                "group all-muted update",
                parser,
                dispatcher
        );
    }

    /**
     * Normalizes the text before validating it, so the length limit and character checks see
     * exactly what is sent. It then delegates to updateGroupField with the field name
     * announcement.
     */
    public CancellableRequest updateGroupAnnouncement(
            String baseUrl,
            SessionTask authInfo,
            String groupId,
            String announcement,
            ResultCallback completion
    ) {
        // Order matters: CRLF pairs become single LF first, then any lone CR becomes LF; in the
        // other order "a\r\nb" would become "a\n\nb". trim also drops leading and trailing
        // newlines and tabs, because they are at or below U+0020.
        String normalized = announcement.trim()
                .replace("\r\n", "\n")
                .replace('\r', '\n');

        // The limit counts code points, not chars. An emoji outside the Basic Multilingual Plane
        // is two chars but one code point, so 4000 such emoji (8000 chars) are accepted.
        int codePointCount =
                normalized.codePointCount(
                        0,
                        normalized.length()
                );

        // An announcement that was only whitespace before trimming passes both checks and is sent
        // as an empty string.
        if (
                codePointCount > 4_000
                        || !isPrintable(normalized)
        ) {
            throw new IllegalArgumentException(
                    "announcement is invalid"
            );
        }

        return updateGroupField(
                baseUrl,
                authInfo,
                groupId,
                "announcement",
                normalized,
                "/app/sdk/groups/announcement",
                "group announcement",
                completion
        );
    }

    /**
     * Returns false at the first C0 control other than newline and tab, or at DEL (0x7F). All
     * other chars pass, including C1 controls from 0x80 to 0x9F. Because the caller already
     * rewrote every CR, no CR arrives here from updateGroupAnnouncement.
     */
    private static boolean isPrintable(
            String value
    ) {
        for (
                int index = 0;
                index < value.length();
                index++
        ) {
            char character =
                    value.charAt(index);
            boolean textControl =
                    character < 0x20
                            && character != '\n'
                            && character != '\t';

            if (
                    textControl
                            || character == 0x7F
            ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Built like setGroupAllMuted, but the flag goes under required and the request is posted to
     * the join-approval endpoint. The parser and dispatcher are constructed with their own numeric
     * arguments.
     */
    public CancellableRequest setGroupJoinApproval(
            String baseUrl,
            SessionTask authInfo,
            String groupId,
            boolean required,
            ResultCallback completion
    ) {
        byte[] body;
        try {
            body = new JSONObject()
                    .put("group_id", groupId)
                    .put("required", required)
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException exception) {
            throw new IllegalStateException(
                    "Unable to encode join-approval update",
                    exception
            );
        }

        GroupUpdateParser parser =
                new GroupUpdateParser(
                        groupId,
                        authInfo,
                        4
                );

        ChatSdkDispatcher dispatcher =
                new ChatSdkDispatcher(
                        7,
                        completion
                );

        return transport.submitRequest(
                baseUrl,
                authInfo,
                "POST",
                "/app/sdk/groups/join-approval",
                body,
                "group join-approval update",
                parser,
                dispatcher
        );
    }

    /**
     * The duration comes first, ahead of authInfo and baseUrl, unlike most methods here, so calls
     * must follow this order. It is sent unchanged with no range check, so 0 or a negative value
     * reaches the body.
     */
    public CancellableRequest muteGroupMember(
            int durationSeconds,
            SessionTask authInfo,
            String baseUrl,
            String groupId,
            String memberId,
            ResultCallback completion
    ) {
        byte[] body;
        try {
            body = new JSONObject()
                    .put("group_id", groupId)
                    .put("member_id", memberId)
                    .put(
                            "duration_seconds",
                            durationSeconds
                    )
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException exception) {
            throw new IllegalStateException(
                    "Unable to encode member mute update",
                    exception
            );
        }

        GroupUpdateParser parser =
                new GroupUpdateParser(
                        groupId,
                        authInfo,
                        1
                );

        ChatSdkDispatcher dispatcher =
                new ChatSdkDispatcher(
                        8,
                        completion
                );

        return transport.submitRequest(
                baseUrl,
                authInfo,
                "POST",
                "/app/sdk/groups/member-mute",
                body,
                "group member mute update",
                parser,
                dispatcher
        );
    }

    /**
     * Trims the remark and validates it before encoding: at most 80 code points and no char below
     * 0x20 or equal to 0x7F. Tab and newline are rejected, unlike in announcements. Example: "
     * Sam\n" trims to "Sam" and passes, while "Sam\tL" fails.
     */
    public CancellableRequest setFriendRemark(
            String baseUrl,
            SessionTask authInfo,
            String userId,
            String remark,
            SessionRef operation
    ) {
        String trimmed = remark.trim();

        boolean valid = trimmed.codePointCount(0, trimmed.length()) <= 80;
        // The valid flag in the loop condition stops the scan at the first bad char. It also skips
        // the scan entirely when the length check has already failed.
        for (int index = 0; valid && index < trimmed.length(); index++) {
            char character = trimmed.charAt(index);
            if (character < 0x20 || character == 0x7F) {
                valid = false;
            }
        }
        if (!valid) {
            throw new IllegalArgumentException(
                    "remark is invalid"
            );
        }

        byte[] body;
        try {
            body = new JSONObject()
                    .put("user_id", userId)
                    .put("remark", trimmed)
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException exception) {
            throw new IllegalStateException(
                    "Unable to encode friend remark",
                    exception
            );
        }

        return sendRequest(
                baseUrl,
                authInfo,
                "POST",
                "/app/sdk/friends/remark",
                body,
                "friend remark",
                operation
        );
    }

    /**
     * action is appended unencoded as the last path segment and also names the operation: "accept"
     * posts to /app/sdk/calls/accept under the label "accept call". The body carries only call_id
     * and device_id.
     */
    public CancellableRequest callAction(
            String baseUrl,
            SessionTask authInfo,
            String action,
            String callId,
            String deviceId,
            ResultCallback2 operation
    ) {
        JSONObject body = new JSONObject();
        try {
            body.put("call_id", callId);
            body.put("device_id", deviceId);
        } catch (JSONException exception) {
            throw new IllegalStateException(
                    "Call action is not JSON encodable",
                    exception
            );
        }

        return sendCallRequest(
                baseUrl,
                authInfo,
                "/app/sdk/calls/".concat(action),
                body,
                action.concat(" call"),
                operation
        );
    }

    /**
     * Adds or removes members according to mutationKind: 1 is labelled "group member addition" and
     * any other value "group member removal". The caller supplies the path, so the label and
     * endpoint are chosen separately. The same mutationKind also goes to the response parser.
     */
    public CancellableRequest changeGroupMembers(
            String baseUrl,
            SessionTask authInfo,
            String groupId,
            ArrayList<String> memberIds,
            int mutationKind,
            String path,
            ResultCallback completion
    ) {
        // Allows 1 to 499 ids. Duplicates within the list are not filtered and are sent as given.
        if (memberIds.isEmpty() || memberIds.size() > 499) {
            throw new IllegalArgumentException(
                    "memberIds is invalid"
            );
        }

        JSONObject body = new JSONObject();
        String operationName;
        try {
            body
                    .put("group_id", groupId)
                    .put("member_ids", new JSONArray(memberIds));

            operationName = mutationKind == 1
                    ? "group member addition"
                    : "group member removal";
        } catch (JSONException exception) {
            throw new IllegalStateException(
                    "Unable to encode group member change",
                    exception
            );
        }

        byte[] bytes = body.toString().getBytes(
                StandardCharsets.UTF_8
        );
        GroupMemberResponseParser parser =
                new GroupMemberResponseParser(
                        operationName,
                        groupId,
                        authInfo,
                        mutationKind
                );

        ChatSdkDispatcher dispatcher =
                new ChatSdkDispatcher(
                        9,
                        completion
                );

        return transport.submitRequest(
                baseUrl,
                authInfo,
                "POST",
                path,
                bytes,
                operationName,
                parser,
                dispatcher
        );
    }

    /**
     * Creates a group from a request id and member ids, with no size or duplicate check here. The
     * request id also goes to the ResponseParser, and the dispatcher wraps the caller's operation.
     */
    public CancellableRequest createGroup(
            String baseUrl,
            SessionTask authInfo,
            String requestId,
            ArrayList<String> memberIds,
            SessionTask operation
    ) {
        JSONObject body = new JSONObject();
        try {
            body.put("request_id", requestId);
            body.put("member_ids", new JSONArray(memberIds));
        } catch (JSONException exception) {
            throw new IllegalStateException(
                    "Unable to encode group create",
                    exception
            );
        }

        byte[] bytes = body.toString().getBytes(
                StandardCharsets.UTF_8
        );
        ResponseParser parser =
                new ResponseParser(requestId, 3);
        ChatSdkDispatcher dispatcher =
                new ChatSdkDispatcher(0, operation);

        return transport.submitRequest(
                baseUrl,
                authInfo,
                "POST",
                "/app/sdk/groups/create",
                bytes,
                "group create",
                parser,
                dispatcher
        );
    }

    /**
     * Identifies the message by two values read from the DeviceInfo: deviceId as conversation_id
     * and appVersion as mid. recallMessage uses the same body shape; only the endpoint, label and
     * constructor numbers differ.
     */
    public CancellableRequest deleteMessage(
            String baseUrl,
            SessionTask authInfo,
            DeviceInfo message,
            SessionTask operation
    ) {
        byte[] body;
        try {
            body = new JSONObject()
                    .put(
                            "conversation_id",
                            message.deviceId
                    )
                    .put("mid", message.appVersion)
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException exception) {
            throw new IllegalStateException(
                    "Message delete request is not JSON encodable",
                    exception
            );
        }

        // As in sendMessage, the handler receives the original message and the session, and the
        // second dispatcher receives only the operation.
        MessageActionHandler dispatcher = new MessageActionHandler(
                message,
                7,
                authInfo
        );

        ChatSdkDispatcher responseDispatcher =
                new ChatSdkDispatcher(
                        12,
                        operation
                );

        return transport.submitRequest(
                baseUrl,
                authInfo,
                "POST",
                "/app/sdk/messages/delete",
                body,
                "message delete",
                dispatcher,
                responseDispatcher
        );
    }

    /**
     * Posts only the target user id and uses sendRequest's generic parser and dispatcher.
     */
    public CancellableRequest deleteFriend(
            String baseUrl,
            SessionTask authInfo,
            String targetUserId,
            SessionRef operation
    ) {
        byte[] body;
        try {
            body = new JSONObject()
                    .put("user_id", targetUserId)
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException exception) {
            throw new IllegalStateException(
                    "Unable to encode friend deletion",
                    exception
            );
        }

        return sendRequest(
                baseUrl,
                authInfo,
                "POST",
                "/app/sdk/friends/delete",
                body,
                "friend deletion",
                operation
        );
    }

    /**
     * Sends any method, path and body with a MultiTypeHandler supplied by the caller. The handler
     * is wrapped, together with the operation name, in a MessageActionHandler before submission.
     */
    public CancellableRequest sendBinaryRequest(
            String baseUrl,
            SessionTask authInfo,
            String method,
            String path,
            byte[] body,
            String operationName,
            MultiTypeHandler parser,
            SessionTask operation
    ) {
        MessageActionHandler dispatcher = new MessageActionHandler(
                parser,
                5,
                operationName
        );

        HomeSnapshotStore responseDispatcher =
                new HomeSnapshotStore(
                        29,
                        operation
                );

        return transport.submitRequest(
                baseUrl,
                authInfo,
                method,
                path,
                body,
                operationName,
                dispatcher,
                responseDispatcher
        );
    }

    /**
     * Shared by setUserBlocked, setFriendRemark, deleteFriend and getUserProfile. It fixes the
     * parser to a MultiTypeHandler constructed with 22 and wraps the operation in a
     * HomeSnapshotStore, so these calls differ only in method, path, body and label. A GET passes
     * a null body.
     */
    public CancellableRequest sendRequest(
            String baseUrl,
            SessionTask authInfo,
            String method,
            String path,
            byte[] body,
            String operationName,
            SessionRef operation
    ) {
        MultiTypeHandler parser = new MultiTypeHandler(22);

        HomeSnapshotStore dispatcher = new HomeSnapshotStore(
                28,
                operation
        );

        return transport.submitRequest(
                baseUrl,
                authInfo,
                method,
                path,
                body,
                operationName,
                parser,
                dispatcher
        );
    }

    /**
     * Serializes the given JSONObject to UTF-8 and posts it. The parameter named response is the
     * request body. The operation name is passed both to the ResponseParser and as the request
     * label.
     */
    public CancellableRequest sendCallRequest(
            String baseUrl,
            SessionTask authInfo,
            String path,
            JSONObject response,
            String operationName,
            ResultCallback2 operation
    ) {
        byte[] body = response.toString().getBytes(
                StandardCharsets.UTF_8
        );
        ResponseParser parser =
                new ResponseParser(
                        operationName,
                        0
                );
        HomeSnapshotStore dispatcher =
                new HomeSnapshotStore(
                        20,
                        operation
                );

        return transport.submitRequest(
                baseUrl,
                authInfo,
                "POST",
                path,
                body,
                operationName,
                parser,
                dispatcher
        );
    }

    /**
     * Turns operationKind into a label and submits a body the caller built. Example: kind 2 gives
     * "group invite " followed by "preview", that is "group invite preview".
     */
    public CancellableRequest sendGroupInvite(
            String baseUrl,
            SessionTask authInfo,
            String path,
            byte[] body,
            int operationKind,
            String resourceId,
            SessionTask operation
    ) {
        StringBuilder operationName = new StringBuilder("group invite ");

        // Operation kinds: 1 issues, 2 previews, 3 joins an invite.
        String kindName;
        switch (operationKind) {
            case 1:
                kindName = "ISSUE";
                break;

            case 2:
                kindName = "PREVIEW";
                break;

            case 3:
                kindName = "JOIN";
                break;

            default:
                // throw null raises NullPointerException, so any kind other than 1, 2 or 3 fails
                // before a parser or request exists.
                throw null;
        }

        String fullOperationName = operationName
                .append(kindName.toLowerCase(Locale.ROOT))
                .toString();

        // The parser is built with the resource id, the same kind that chose the label, and the
        // session.
        GroupResponseParser parser =
                new GroupResponseParser(
                        resourceId,
                        operationKind,
                        authInfo,
                        0
                );

        ChatSdkDispatcher dispatcher =
                new ChatSdkDispatcher(
                        1,
                        operation
                );

        return transport.submitRequest(
                baseUrl,
                authInfo,
                "POST",
                path,
                body,
                fullOperationName,
                parser,
                dispatcher
        );
    }

    /**
     * Checks the count and the uniqueness of the ids, then encodes each invitation as a
     * user_id/request_id pair in list order.
     */
    public CancellableRequest inviteGroupMembers(
            String baseUrl,
            SessionTask authInfo,
            String groupId,
            ArrayList<GroupInvitation> invitations,
            ResultCallback completion
    ) {
        // Allows 1 to 499 invitations. The size is checked before any element is looked at.
        if (invitations.isEmpty() || invitations.size() > 499) {
            throw new IllegalArgumentException(
                    "group invitations are invalid"
            );
        }

        JSONArray encodedInvitations = new JSONArray();
        HashSet<String> userIds = new HashSet<>();
        HashSet<String> requestIds = new HashSet<>();

        byte[] body;
        try {
            Iterator<GroupInvitation> iterator = invitations.iterator();
            while (iterator.hasNext()) {
                GroupInvitation invitation = iterator.next();
                // A null element throws NullPointerException with the message invitation. The
                // JSONException handler below does not catch it.
                Objects.requireNonNull(invitation, "invitation");

                String requestId = invitation.requestId;
                String userId = invitation.userId;
                // Both ids must be unique across the list. Example: (u1,r1),(u2,r1) fails at the
                // second item on its request id, and (u1,r1),(u1,r2) fails on its user id.
                if (!userIds.add(userId) || !requestIds.add(requestId)) {
                    throw new IllegalArgumentException(
                            "group invitations contain duplicates"
                    );
                }
                encodedInvitations.put(
                        new JSONObject()
                                .put("user_id", userId)
                                .put("request_id", requestId)
                );
            }

            body = new JSONObject()
                    .put("group_id", groupId)
                    .put("invitations", encodedInvitations)
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException exception) {
            throw new IllegalStateException(
                    "Unable to encode group invitations",
                    exception
            );
        }

        // The ResponseParser is built with the group id, and the dispatcher with the caller's
        // completion.
        return transport.submitRequest(
                baseUrl,
                authInfo,
                "POST",
                "/app/sdk/groups/invitations",
                body,
                "group invitations",
                new ResponseParser(groupId, 4),
                new ChatSdkDispatcher(4, completion)
        );
    }

    /**
     * Validates the invite token and request id, then reuses sendGroupInvite with kind 3, which
     * labels the request "group invite join".
     */
    public CancellableRequest joinGroupByInvite(
            String baseUrl,
            SessionTask authInfo,
            String inviteToken,
            String requestId,
            SessionTask operation
    ) {
        String token;
        try {
            // The parsed token, not the raw input, goes into the body. A ProtocolException becomes
            // IllegalArgumentException with the same message, so bad input always surfaces as one
            // exception type.
            token = GroupInviteQr.parseInviteToken(
                    inviteToken
            );
        } catch (ProtocolException exception) {
            throw new IllegalArgumentException(
                    exception.getMessage(),
                    exception
            );
        }

        // requestId must be 1 to 64 chars drawn from letters, digits and . _ : - ; "req:42"
        // passes, while "" or "a b" fails. reportUser applies the same pattern.
        if (!requestId.matches("[A-Za-z0-9._:-]{1,64}")) {
            throw new IllegalArgumentException(
                    "requestId is invalid"
            );
        }

        byte[] body;
        try {
            body = new JSONObject()
                    .put("token", token)
                    .put("request_id", requestId)
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException exception) {
            throw new IllegalStateException(
                    "Unable to encode group invite join",
                    exception
            );
        }

        // The raw inviteToken, not the parsed token, is passed as the resourceId that
        // sendGroupInvite gives to its response parser.
        return sendGroupInvite(
                baseUrl,
                authInfo,
                "/app/sdk/groups/invite-join",
                body,
                3,
                inviteToken,
                operation
        );
    }

    /**
     * commandKind 1 means leave and any other value means dissolution, while the caller's path
     * picks the endpoint. commandKind comes before authInfo and baseUrl in the parameter list.
     */
    public CancellableRequest leaveOrDissolveGroup(
            int commandKind,
            SessionTask authInfo,
            String baseUrl,
            String groupId,
            String path,
            ResultCallback completion
    ) {
        byte[] body;
        String operationName;

        try {
            body = new JSONObject()
                    .put("group_id", groupId)
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);

            operationName = commandKind == 1
                    ? "group leave"
                    : "group dissolution";
        } catch (JSONException exception) {
            throw new IllegalStateException(
                    "Unable to encode group lifecycle request",
                    exception
            );
        }

        // This GroupResponseParser constructor takes the kind, the label and the group id, a
        // different argument list from the one used in sendGroupInvite.
        GroupResponseParser parser =
                new GroupResponseParser(
                        commandKind,
                        operationName,
                        groupId
                );

        ChatSdkDispatcher dispatcher =
                new ChatSdkDispatcher(
                        2,
                        completion
                );

        return transport.submitRequest(
                baseUrl,
                authInfo,
                "POST",
                path,
                body,
                operationName,
                parser,
                dispatcher
        );
    }

    /**
     * Unlike listFriends and listGroups, this method puts the cursor into the query
     * unconditionally and has no branch for a null cursor.
     */
    public CancellableRequest listDirectConversations(
            String baseUrl,
            SessionTask authInfo,
            String cursor,
            SessionTask operation
    ) {
        String path =
                "/app/sdk/conversations?cursor="
                        + urlEncode(cursor);

        MultiTypeHandler parser =
                new MultiTypeHandler(19);

        HomeSnapshotStore dispatcher =
                new HomeSnapshotStore(
                        21,
                        operation
                );

        return transport.submitRequest(
                baseUrl,
                authInfo,
                "GET",
                path,
                null,
                "conversation page",
                parser,
                dispatcher
        );
    }

    /**
     * Fetches one profile by user id through sendRequest, with GET and a null body.
     */
    public CancellableRequest getUserProfile(
            String baseUrl,
            SessionTask authInfo,
            String userId,
            SessionRef operation
    ) {
        String path =
                "/app/sdk/users/profile?user_id="
                        + urlEncode(userId);

        return sendRequest(
                baseUrl,
                authInfo,
                "GET",
                path,
                null,
                "user profile",
                operation
        );
    }

    /**
     * Reads a group's details with GET under the label "group profile". The parser is bound to the
     * group and session, and the completion is wrapped in a CallbackAdapter.
     */
    public CancellableRequest getGroupDetail(
            String baseUrl,
            SessionTask authInfo,
            String groupId,
            ResultCallback completion
    ) {
        String path =
                "/app/sdk/groups/detail?group_id="
                        + urlEncode(groupId);

        GroupUpdateParser parser =
                new GroupUpdateParser(
                        groupId,
                        authInfo,
                        0
                );

        CallbackAdapter dispatcher =
                new CallbackAdapter(
                        completion,
                        0
                );

        return transport.submitRequest(
                baseUrl,
                authInfo,
                "GET",
                path,
                null,
                "group profile",
                parser,
                dispatcher
        );
    }

    /**
     * A null cursor requests the path with no query string. A non-null cursor, even an empty one,
     * adds ?cursor=. Example: cursor "p 2" gives /app/sdk/friends?cursor=p+2.
     */
    public CancellableRequest listFriends(
            String baseUrl,
            SessionTask authInfo,
            String cursor,
            OperationRequest operation
    ) {
        String path = cursor != null
                ? "/app/sdk/friends?cursor=" + urlEncode(cursor)
                : "/app/sdk/friends";

        MultiTypeHandler parser =
                new MultiTypeHandler(20);

        HomeSnapshotStore dispatcher =
                new HomeSnapshotStore(
                        26,
                        operation
                );

        return transport.submitRequest(
                baseUrl,
                authInfo,
                "GET",
                path,
                null,
                "friend directory",
                parser,
                dispatcher
        );
    }

    /**
     * group_id is always in the query. cursor takes precedence over query, so when both are
     * non-null only cursor is sent and query is dropped.
     */
    public CancellableRequest listGroupMembers(
            String baseUrl,
            SessionTask authInfo,
            String groupId,
            String cursor,
            String query,
            OperationRequest operation
    ) {
        String path =
                "/app/sdk/groups/members?group_id="
                        + urlEncode(groupId);

        if (cursor != null) {
            path = Helpers.builder(path, "&cursor=")
                    .append(urlEncode(cursor))
                    .toString();
        } else if (query != null) {
            path = Helpers.builder(path, "&query=")
                    .append(urlEncode(query))
                    .toString();
        }

        ResponseParser parser =
                new ResponseParser(
                        groupId,
                        1
                );

        HomeSnapshotStore dispatcher =
                new HomeSnapshotStore(
                        26,
                        operation
                );

        return transport.submitRequest(
                baseUrl,
                authInfo,
                "GET",
                path,
                null,
                "group members",
                parser,
                dispatcher
        );
    }

    /**
     * Uses the same null-cursor rule as listFriends, written as an inline conditional.
     * listFriends, listGroupMembers and listGroups all pass 26 to HomeSnapshotStore, while each
     * builds its own parser.
     */
    public CancellableRequest listGroups(
            String baseUrl,
            SessionTask authInfo,
            String cursor,
            OperationRequest operation
    ) {
        String path =
                "/app/sdk/groups"
                        + (
                        cursor == null
                                ? ""
                                : "?cursor="
                                + urlEncode(cursor)
                );

        MultiTypeHandler parser =
                new MultiTypeHandler(21);

        HomeSnapshotStore dispatcher =
                new HomeSnapshotStore(
                        26,
                        operation
                );

        return transport.submitRequest(
                baseUrl,
                authInfo,
                "GET",
                path,
                null,
                "group directory",
                parser,
                dispatcher
        );
    }

    /**
     * Recalls a message with the same conversation_id/mid body as deleteMessage, posted to the
     * recall endpoint.
     */
    public CancellableRequest recallMessage(
            String baseUrl,
            SessionTask authInfo,
            DeviceInfo message,
            SessionTask operation
    ) {
        byte[] body;
        try {
            body = new JSONObject()
                    .put(
                            "conversation_id",
                            message.deviceId
                    )
                    .put("mid", message.appVersion)
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException exception) {
            throw new IllegalStateException(
                    "Message recall request is not JSON encodable",
                    exception
            );
        }

        MessageActionHandler dispatcher = new MessageActionHandler(
                message,
                6,
                authInfo
        );

        ChatSdkDispatcher responseDispatcher =
                new ChatSdkDispatcher(
                        13,
                        operation
                );

        return transport.submitRequest(
                baseUrl,
                authInfo,
                "POST",
                "/app/sdk/messages/recall",
                body,
                "message recall",
                dispatcher,
                responseDispatcher
        );
    }

    /**
     * Reports a user with a request id and a reason code. The request id is checked against the
     * same pattern as in joinGroupByInvite before anything is encoded.
     */
    public CancellableRequest reportUser(
            String baseUrl,
            SessionTask authInfo,
            String targetUserId,
            int reason,
            String requestId,
            SessionRef operation
    ) {
        ArgChecks.checkNotNull(reason, "reason");
        if (!requestId.matches("[A-Za-z0-9._:-]{1,64}")) {
            throw new IllegalArgumentException(
                    "requestId is invalid"
            );
        }

        byte[] body;
        try {
            JSONObject requestBody = new JSONObject()
                    .put("user_id", targetUserId)
                    .put("request_id", requestId);

            int reasonCode;
            // Each accepted reason maps to the same number, so only 1 to 6 are valid. Any other
            // value reaches throw null and raises NullPointerException, which the JSONException
            // handler does not catch.
            switch (reason) {
                case 1:
                    reasonCode = 1;
                    break;

                case 2:
                    reasonCode = 2;
                    break;

                case 3:
                    reasonCode = 3;
                    break;

                case 4:
                    reasonCode = 4;
                    break;

                case 5:
                    reasonCode = 5;
                    break;

                case 6:
                    reasonCode = 6;
                    break;

                default:
                    throw null;
            }

            body = requestBody
                    .put("reason_code", reasonCode)
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException exception) {
            throw new IllegalStateException(
                    "Unable to encode user report",
                    exception
            );
        }

        MultiTypeHandler parser =
                new MultiTypeHandler(23);

        HomeSnapshotStore dispatcher =
                new HomeSnapshotStore(
                        27,
                        operation
                );

        return transport.submitRequest(
                baseUrl,
                authInfo,
                "POST",
                "/app/sdk/reports/user",
                body,
                "user report",
                parser,
                dispatcher
        );
    }

    /**
     * The query is URL-encoded into the path and also passed unencoded to the parser.
     */
    public CancellableRequest searchAll(
            String baseUrl,
            SessionTask authInfo,
            String query,
            SessionTask operation
    ) {
        String path =
                "/app/sdk/search?query="
                        + urlEncode(query);

        ResponseParser parser =
                new ResponseParser(
                        query,
                        2
                );

        HomeSnapshotStore dispatcher =
                new HomeSnapshotStore(
                        25,
                        operation
                );

        return transport.submitRequest(
                baseUrl,
                authInfo,
                "GET",
                path,
                null,
                "unified search",
                parser,
                dispatcher
        );
    }

    /**
     * conversation_id and query are always sent, and before_mid is appended only when
     * beforeMessageId is non-null. The parser receives all three raw values, including a null
     * beforeMessageId.
     */
    public CancellableRequest searchMessages(
            String baseUrl,
            SessionTask authInfo,
            String conversationId,
            String query,
            String beforeMessageId,
            SessionTask operation
    ) {
        String basePath =
                "/app/sdk/search/messages"
                        + "?conversation_id="
                        + urlEncode(conversationId)
                        + "&query="
                        + urlEncode(query);

        String path = beforeMessageId != null
                ? Helpers.builder(basePath, "&before_mid=")
                        .append(urlEncode(beforeMessageId))
                        .toString()
                : basePath;

        CaptureSessionTask parser =
                new CaptureSessionTask(
                        conversationId,
                        query,
                        beforeMessageId,
                        3
                );

        HomeSnapshotStore dispatcher =
                new HomeSnapshotStore(
                        25,
                        operation
                );

        return transport.submitRequest(
                baseUrl,
                authInfo,
                "GET",
                path,
                null,
                "conversation message search",
                parser,
                dispatcher
        );
    }
}

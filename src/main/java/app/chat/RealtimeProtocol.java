package app.chat;

import app.chat2.ConnectionError;
import app.chat2.Conversation;
import app.chat2.ConversationDescription;
import app.chat2.ErrorCode;
import app.chat2.Helpers;
import app.chat2.ImFacade;
import app.chat2.MemberRole;
import app.chat2.ProtocolException;
import app.chat2.RealtimeEvent;
import app.chat2.UserProfile;
import app.collection.ListSearch;
import app.compat.CompatHelper;
import app.datasource.ContentException;
import app.datasource.DataAccessException;
import app.datasource.DataSource;
import app.datasource.GroupSession;
import app.datasource.LimitException;
import app.datasource.MessageRef;
import app.datasource.ReadException;
import app.dispatch.ConnectionReady;
import app.dispatch.MessageMenuHandler;
import app.extractor.ExtractorInput;
import app.future.FutureState;
import app.future.Listener;
import app.future.Waiter;
import app.graphics.PathNode;
import app.group.GroupMemberAction;
import app.identity.UserHandle;
import app.lang.NullChecks;
import app.media.MimeTypes;
import app.media.ParserException;
import app.sequence.TreeIterator;
import app.session.SessionTask;
import app.tag.ViewTag;
import app.trace.TraceApi29;
import app.util.ContextApi30;
import app.util.Interpolator;
import app.util.Strings;
import app.view.ViewTreeWalker;
import app.wav.WavChunkHeader;
import app.widget.EdgeEffectApi31;
import app.widget.EdgeEffectLegacy;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.Trace;
import android.support.v4.media.session.b_2;
import android.util.Log;
import android.view.View;
import android.widget.EdgeEffect;

import androidx.fragment.app.Fragment;

import com.melnobex.host.LoginActivity;
import com.melnobex.host.R;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import settings.ByteReader;
import settings.Logger;

public abstract class RealtimeProtocol {
    public static volatile SharedState sharedState;
    public static Boolean cachedFlag;
    public static long traceTagApp;
    public static Method isTagEnabledMethod;

    private static final int MAX_FRAME_BYTES = 1024 * 1024;
    private static final int MAX_USER_ID_BYTES = 64;
    private static final int MAX_USER_ID_CODE_POINTS = 64;
    private static final int MAX_TOKEN_BYTES = 16 * 1024;
    private static final int MAX_ID_CHARACTERS = 128;
    private static final int MAX_EVENT_NAME_CHARACTERS = 64;

    public static ProtocolException authError(String message) {
        return new ProtocolException(ErrorCode.AUTH_INVALID, message);
    }

    public static ProtocolException protocolError(String message, JSONException cause) {
        return new ProtocolException(ErrorCode.PROTOCOL_ERROR, message, cause, 0);
    }

    /**
     * The order of checks decides the error code. Shape, JSON, identity and expiry faults all
     * report AUTH_INVALID. USER_CHANGED is raised only for a token that passed every other check.
     */
    public static void validateAuthResult(long nowMillis, SessionTask authResult,
                                          String expectedUserId) throws ProtocolException {
        if (authResult == null) throw authError("AuthProvider returned no auth result");
        if (nowMillis <= 0) throw authError("SDK clock is invalid");
        String threadUserId = Interpolator.resolveUserId((UserHandle) authResult.target, null,
                ErrorCode.AUTH_INVALID);
        String token = (String) authResult.extra;
        if (token == null || token.isEmpty() || token.length() > MAX_TOKEN_BYTES
                || !token.equals(token.trim())) {
            throw authError("Auth token has an invalid length");
        }
        // The -1 limit keeps trailing empty strings, so "a.b.c." gives four segments and fails the
        // count instead of collapsing to three.
        String[] segments = token.split("\\.", -1);
        if (segments.length != 3 || segments[0].isEmpty() || segments[1].isEmpty()
                || segments[2].isEmpty()) {
            throw authError("Auth token must be a three-part JWT");
        }
        String tokenUserId;
        long tokenExpiry;
        try {
            JSONObject header = parseJsonPayload(segments[0]);
            // opt returns the raw value, so a non-string alg or typ also fails these equality
            // checks.
            if (!"HS256".equals(header.opt("alg")) || !"JWT".equals(header.opt("typ"))) {
                throw authError("Auth token uses an unsupported format");
            }
            JSONObject payload = parseJsonPayload(segments[1]);
            Object userIdValue = payload.opt("user_id");
            if (!(userIdValue instanceof String)) {
                throw authError("Auth token has no user identity");
            }
            tokenUserId = (String) userIdValue;
            validateUserId(tokenUserId);
            tokenExpiry = parseTokenExpiry(payload.opt("exp"));
            // An HS256 signature is a 32-byte SHA-256 HMAC, so any other decoded length is
            // rejected.
            byte[] signature = decodeBase64Url(segments[2]);
            if (signature.length != 32) {
                throw authError("Auth token has an invalid signature shape");
            }
        } catch (JSONException | java.nio.charset.CharacterCodingException exception) {
            throw new ProtocolException(ErrorCode.AUTH_INVALID,
                    "Auth token contains invalid JSON", exception, 0);
        }
        if (!threadUserId.equals(tokenUserId)) {
            throw authError("Auth user does not match token identity");
        }
        // The token's exp must equal the provider's expiry exactly. That same value is then
        // compared with nowMillis, so exp is read on the clock's millisecond scale.
        if (authResult.sequence != tokenExpiry) {
            throw authError("Auth expiry does not match token expiry");
        }
        if (authResult.sequence <= nowMillis) {
            throw authError("Auth token is expired");
        }
        // A non-null expectedUserId pins the identity. A mismatch gets its own code, separate from
        // token faults.
        if (expectedUserId != null && !expectedUserId.equals(threadUserId)) {
            throw new ProtocolException(ErrorCode.USER_CHANGED,
                    "AuthProvider returned a different user during renewal");
        }
    }

    /**
     * Rejects null, empty, edge whitespace, C0 controls, DEL and more than 64 code points. Code
     * points are counted, not chars, so 64 characters outside the BMP (128 UTF-16 chars) still
     * pass.
     */
    public static void validateUserId(String userId) throws ProtocolException {
        if (userId == null || userId.isEmpty() || !userId.equals(userId.trim())) {
            throw authError("token.user_id is invalid");
        }
        int codePoints = 0;
        for (int offset = 0; offset < userId.length(); ) {
            int codePoint = userId.codePointAt(offset);
            // ASCII control characters and DEL are rejected.
            if (codePoint <= 0x1F || codePoint == 0x7F
                    || ++codePoints > MAX_USER_ID_CODE_POINTS) {
                throw authError("token.user_id is invalid");
            }
            offset += Character.charCount(codePoint);
        }
    }

    /**
     * Accepts only a Number whose toString is plain decimal digits. A Double prints as "1.0", or
     * with an exponent when large, so it is rejected even when integral. Negative values fail on
     * the '-'.
     */
    public static long parseTokenExpiry(Object value) throws ProtocolException {
        if (!(value instanceof Number)) {
            throw authError("token.exp must be an integer");
        }
        String raw = value.toString();
        if (raw.isEmpty()) {
            throw authError("token.exp must be an integer");
        }
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c < '0' || c > '9') {
                throw authError("token.exp must be an integer");
            }
        }
        // Digits-only text can still exceed long range, for example from a BigInteger. parseLong
        // then throws, and that is reported as out of range.
        try {
            long expiry = Long.parseLong(raw);
            // Only zero can fail here, because the digit loop already excluded a sign.
            if (expiry <= 0L) {
                throw authError("token.exp must be positive");
            }
            return expiry;
        } catch (NumberFormatException exception) {
            throw new ProtocolException(ErrorCode.AUTH_INVALID,
                    "token.exp is out of range", exception, 0);
        }
    }

    /**
     * Maps an ASCII code to its base64url digit, or -1 for anything outside the URL-safe alphabet.
     * This rejects '+', '/' and '=' padding.
     */
    private static final int[] BASE64URL_VALUES = createBase64UrlValues();

    private static int[] createBase64UrlValues() {
        int[] values = new int[128];
        Arrays.fill(values, -1);
        for (int i = 0; i < 26; i++) {
            values['A' + i] = i;
            values['a' + i] = i + 26;
        }
        for (int i = 0; i < 10; i++) {
            values['0' + i] = i + 52;
        }
        values['-'] = 62;
        values['_'] = 63;
        return values;
    }

    public static byte[] decodeBase64Url(String value) throws ProtocolException {
        int remainder = value.length() % 4;
        // A length of 4n+1 leaves 6 bits, too few for a byte, so it can never be valid. The empty
        // string is rejected here too, since it would decode to zero bytes.
        if (value.isEmpty() || remainder == 1) {
            throw authError("Auth token contains invalid base64url data");
        }
        // Decodes 6 bits per character without padding, so the output size is exact: 43 characters
        // hold 258 bits, giving 32 bytes with 2 spare bits.
        byte[] decoded = new byte[value.length() * 6 / 8];
        int buffer = 0;
        int bits = 0;
        int written = 0;
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            // Characters outside ASCII fall past the end of the table and are treated as invalid
            // instead of indexing out of bounds.
            int mapped = character < BASE64URL_VALUES.length
                    ? BASE64URL_VALUES[character] : -1;
            if (mapped < 0) {
                throw authError("Auth token contains invalid base64url data");
            }
            // Older bits shift off the top of the int. At most the low 13 bits are ever read, so
            // that overflow never reaches the output.
            buffer = (buffer << 6) | mapped;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                decoded[written++] = (byte) ((buffer >> bits) & 0xFF);
            }
        }
        // The spare low bits must be zero, so each byte sequence has exactly one accepted
        // encoding. Two characters give 12 bits: one byte, and 4 bits that must be zero.
        if (bits > 0 && (buffer & ((1 << bits) - 1)) != 0) {
            throw authError("Auth token contains non-canonical base64url data");
        }
        return decoded;
    }

    public static JSONObject parseJsonPayload(String segment)
            throws CharacterCodingException, ProtocolException, JSONException {
        byte[] bytes = decodeBase64Url(segment);
        // REPORT makes malformed or unmappable bytes throw CharacterCodingException instead of
        // being replaced with U+FFFD.
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        return new JSONObject(decoder.decode(ByteBuffer.wrap(bytes)).toString());
    }

    /**
     * A non-blank explicit URL wins and is validated. Otherwise the normalized server URL is kept
     * from its first colon on, https becomes wss, anything else becomes ws, and /ws is appended. A
     * URL without a colon would make substring throw.
     */
    public static String resolveSocketUrl(String serverUrl, String explicitSocketUrl)
            throws ProtocolException {
        if (explicitSocketUrl != null && !explicitSocketUrl.trim().isEmpty()) {
            return validateWebSocketUrl(explicitSocketUrl);
        }
        Objects.requireNonNull(serverUrl, "serverUrl");
        serverUrl = ImFacade.normalizeServerUrl(serverUrl);
        int separator = serverUrl.indexOf(':');
        String scheme = serverUrl.regionMatches(true, 0, "https", 0, 5)
                ? "wss" : "ws";
        return scheme + serverUrl.substring(separator) + "/ws";
    }

    /**
     * Returns the trimmed input unchanged. A path is allowed; credentials, query and fragment are
     * not.
     */
    public static String validateWebSocketUrl(String value) throws ProtocolException {
        Objects.requireNonNull(value, "webSocketUrl");
        String input = value.trim();
        String invalid =
                "webSocketUrl must be an absolute WS(S) URL without credentials, query, or fragment";
        if (input.isEmpty()) throw new ProtocolException(ErrorCode.INVALID_CONFIG, invalid);
        try {
            URI uri = new URI(input);
            String scheme = uri.getScheme();
            // java.net.URI reports a null host when the authority is not a valid server name, for
            // example one containing an underscore, so such URLs are rejected too.
            if (scheme == null
                    || (!"ws".equalsIgnoreCase(scheme) && !"wss".equalsIgnoreCase(scheme))
                    || uri.getHost() == null || uri.getHost().isEmpty()
                    || uri.getUserInfo() != null || uri.getQuery() != null
                    || uri.getFragment() != null) {
                throw new ProtocolException(ErrorCode.INVALID_CONFIG, invalid);
            }
            return input;
        } catch (URISyntaxException exception) {
            throw new ProtocolException(ErrorCode.INVALID_CONFIG,
                    invalid, exception, 0);
        }
    }

    /**
     * request_id is optional here and is validated only when present. code must be at least 1.
     */
    public static ConnectionError parseConnectionError(RealtimeEvent event)
            throws ProtocolException {
        requireEventType(event, "connection.error");
        JSONObject payload = event.data();
        String requestId = CompatHelper.readValidatedString(payload, "request_id", MAX_ID_CHARACTERS, false);
        if (requestId != null) validateId(requestId, "data.request_id");
        int code = CompatHelper.readIntInRange(payload, "code", 1, Integer.MAX_VALUE);
        String message = CompatHelper.readString(payload, "msg", 1024, true);
        boolean retryable = CompatHelper.readBoolean(payload, "retryable");
        return new ConnectionError(requestId, message, code, retryable);
    }

    public static ConnectionReady parseConnectionReady(RealtimeEvent event)
            throws ProtocolException {
        requireEventType(event, "connection.ready");
        JSONObject payload = event.data();
        String requestId = CompatHelper.readString(payload, "request_id", MAX_ID_CHARACTERS, false);
        validateId(requestId, "data.request_id");
        String userId = CompatHelper.readString(payload, "user_id", MAX_USER_ID_BYTES, false);
        if (!userId.equals(userId.trim())) {
            throw protocolError("data.user_id cannot contain edge whitespace", null);
        }
        // The heartbeat interval must lie between 5 seconds and 5 minutes.
        int interval = CompatHelper.readIntInRange(payload, "heartbeat_interval_ms", 5000, 300000);
        return new ConnectionReady(requestId, userId, interval);
    }

    public static String buildAuthCommand(String requestId, String token)
            throws ProtocolException {
        Objects.requireNonNull(requestId, "requestId");
        validateId(requestId, "request_id");
        Objects.requireNonNull(token, "token");
        if (token.isEmpty() || token.length() > MAX_TOKEN_BYTES
                || !token.equals(token.trim())) {
            throw new ProtocolException(ErrorCode.AUTH_INVALID,
                    "WebSocket auth token has an invalid length");
        }
        // Every non-dot character must be in the base64url alphabet. The token therefore cannot
        // carry whitespace, quotes or control characters.
        int dots = 0;
        for (int i = 0; i < token.length(); i++) {
            char value = token.charAt(i);
            boolean valid = (value >= 'A' && value <= 'Z')
                    || (value >= 'a' && value <= 'z')
                    || (value >= '0' && value <= '9')
                    || value == '-' || value == '_';
            if (value == '.') {
                dots++;
            } else if (!valid) {
                throw new ProtocolException(ErrorCode.AUTH_INVALID,
                        "WebSocket auth token has an invalid format");
            }
        }
        // Only JWT-shaped tokens may enter the plaintext auth frame.
        if (dots != 2 || token.startsWith(".") || token.endsWith(".")
                || token.contains("..")) {
            throw new ProtocolException(ErrorCode.AUTH_INVALID,
                    "WebSocket auth token must be a three-part JWT");
        }
        try {
            return new JSONObject()
                    .put("action", "auth")
                    .put("request_id", requestId)
                    .put("data", new JSONObject().put("token", token))
                    .toString();
        } catch (JSONException exception) {
            // org.json put throws only for a null key or a non-finite number, and neither can
            // occur here. A failure is therefore treated as a programming error.
            throw new IllegalStateException("Unable to encode WebSocket auth command", exception);
        }
    }

    /**
     * Only direct conversations are allowed: "friend_" followed by one or more of [A-Za-z0-9_-],
     * at most 512 characters in total.
     */
    public static String buildTypingCommand(String requestId, String conversationId, boolean typing)
            throws ProtocolException {
        Objects.requireNonNull(requestId, "requestId");
        validateId(requestId, "request_id");
        Objects.requireNonNull(conversationId, "conversationId");
        if (!conversationId.startsWith("friend_") || conversationId.length() > 512) {
            throw protocolError("Typing requires a direct conversation", null);
        }
        for (int offset = "friend_".length(); offset < conversationId.length(); offset++) {
            char value = conversationId.charAt(offset);
            if (!((value >= 'A' && value <= 'Z') || (value >= 'a' && value <= 'z')
                    || (value >= '0' && value <= '9') || value == '-' || value == '_')) {
                throw protocolError("Typing requires a canonical direct conversation", null);
            }
        }
        // Catches a bare "friend_". The character loop lets it through because there is nothing to
        // check.
        if (conversationId.length() == "friend_".length()) {
            throw protocolError("Typing requires a canonical direct conversation", null);
        }
        try {
            return new JSONObject()
                    .put("action", "typing.update")
                    .put("request_id", requestId)
                    .put("data", new JSONObject()
                            .put("conversation_id", conversationId)
                            .put("typing", typing))
                    .toString();
        } catch (JSONException exception) {
            throw new IllegalStateException("Unable to encode WebSocket typing command",
                    exception);
        }
    }

    /**
     * The 1 MiB limit applies to the UTF-8 encoded size. That byte count is stored in the event.
     */
    public static RealtimeEvent parseEvent(String frame) throws ProtocolException {
        Objects.requireNonNull(frame, "text");
        int bytes = frame.getBytes(StandardCharsets.UTF_8).length;
        if (frame.length() > MAX_FRAME_BYTES || bytes > MAX_FRAME_BYTES) {
            throw protocolError("WebSocket event exceeds the size limit", null);
        }
        try {
            JSONObject object = new JSONObject(frame);
            String eventId = CompatHelper.readString(object, "event_id", MAX_ID_CHARACTERS, false);
            validateId(eventId, "event_id");
            String eventName = CompatHelper.readString(object,
                    "event", MAX_EVENT_NAME_CHARACTERS, false);
            // The name must have two or more dot-separated segments. Each starts with a lowercase
            // letter, followed by lowercase letters, digits or underscores. "connection.ready"
            // passes; "ready", ".a", "a.", "a..b" and "a.1b" fail.
            boolean expectSegment = true;
            boolean sawDot = false;
            for (int offset = 0; offset < eventName.length(); offset++) {
                char value = eventName.charAt(offset);
                if (value == '.') {
                    if (expectSegment) {
                        throw protocolError("event must be a lowercase dotted name", null);
                    }
                    expectSegment = true;
                    sawDot = true;
                } else if (expectSegment) {
                    if (value < 'a' || value > 'z') {
                        throw protocolError("event must be a lowercase dotted name", null);
                    }
                    expectSegment = false;
                } else if (!((value >= 'a' && value <= 'z') || (value >= '0' && value <= '9')
                        || value == '_')) {
                    throw protocolError("event must be a lowercase dotted name", null);
                }
            }
            // expectSegment still being set means the name was empty or ended in a dot.
            if (expectSegment || !sawDot) {
                throw protocolError("event must be a lowercase dotted name", null);
            }
            long sentAt = CompatHelper.readNonNegativeLong(object, "sent_at");
            if (sentAt == 0) throw protocolError("sent_at must be positive", null);
            JSONObject payload = CompatHelper.readObject(object, "data");
            // The payload is kept as JSON text, re-serialized from the parsed object.
            return new RealtimeEvent(eventId, eventName, sentAt, payload.toString(), bytes);
        } catch (JSONException exception) {
            throw protocolError("WebSocket event must be a JSON object", exception);
        }
    }

    /**
     * value must be non-null. It may hold 1 to 128 characters from letters, digits, '-', '_', '.'
     * and ':'.
     */
    public static void validateId(String value, String field) throws ProtocolException {
        if (value.isEmpty() || value.length() > MAX_ID_CHARACTERS) {
            throw protocolError(field + " must contain 1 to " + MAX_ID_CHARACTERS
                    + " characters", null);
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean allowed = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.'
                    || c == ':';
            if (!allowed) throw protocolError(field + " contains unsupported characters", null);
        }
    }

    /**
     * Several reads below discard their results. They are kept for the checks they apply to each
     * field.
     */
    public static void validateConversationPayload(JSONObject item) throws ProtocolException {
        String type = CompatHelper.readString(item, "type", 16, false);
        String targetId = CompatHelper.readString(item, "target_id", 64, false);
        // mention_unread must be present. A group may leave it null, but a direct conversation
        // must carry an explicit false.
        checkContract(item.has("mention_unread"), "mention_unread is missing");
        if ("friend".equals(type)) {
            checkContract(!item.isNull("mention_unread")
                            && !CompatHelper.readBoolean(item, "mention_unread"),
                    "Direct mention state is invalid");
            JSONObject peer = CompatHelper.readObject(item, "peer");
            UserProfile user = UserProfile.fromJson(peer);
            checkContract(targetId.equals(user.userId),
                    "Conversation peer does not match target_id");
        } else if ("group".equals(type)) {
            JSONObject group = CompatHelper.readObject(item, "group");
            String groupId = CompatHelper.readString(group, "group_id", 64, false);
            // The id must equal target_id and must also be 1 to 32 of [A-Za-z0-9._-]. That is
            // tighter than the 64-character read limit.
            checkContract(targetId.equals(groupId)
                            && groupId.matches("[A-Za-z0-9._-]{1,32}"),
                    "Conversation group does not match target_id");
            CompatHelper.readString(group, "owner_id", 64, false);
            CompatHelper.readString(group, "name", 100, true);
            CompatHelper.readString(group, "avatar", 1024, true);
            CompatHelper.readBoolean(group, "avatar_custom");
            CompatHelper.readNullableString(group, "announcement");
            CompatHelper.readValidatedString(group, "announcement_author_id",
                    64, false);
            checkContract(CompatHelper.readNonNegativeLong(group, "announcement_updated_at")
                            == CompatHelper.readNonNegativeLong(item, "announcement_updated_at"),
                    "Group announcement version does not match conversation");
            // An unread announcement requires announcement text. A null or false unread flag
            // always passes.
            checkContract(item.isNull("announcement_unread")
                            || !CompatHelper.readBoolean(item, "announcement_unread")
                            || !group.isNull("announcement"),
                    "Cleared group announcement cannot be unread");
            String groupStatus = CompatHelper.readString(group, "status", 16, false);
            checkContract("active".equals(groupStatus)
                            || "dissolved".equals(groupStatus),
                    "Group status is invalid");
            CompatHelper.readBoolean(group, "all_muted");
            CompatHelper.readBoolean(group, "join_approval_required");
            CompatHelper.readIntInRange(group, "member_count", 0, Integer.MAX_VALUE);
            String unreadMode = CompatHelper.readString(group, "unread_mode", 16, false);
            checkContract("fanout".equals(unreadMode) || "sequence".equals(unreadMode),
                    "Group unread mode is invalid");
            String groupMid = CompatHelper.readDecimalString(group, "last_mid");
            String groupSeq = CompatHelper.readDecimalString(group, "last_seq");
            long groupLastTime = CompatHelper.readNonNegativeLong(group, "last_message_at");
            long groupUpdatedAt = CompatHelper.readNonNegativeLong(group, "conversation_updated_at");
            CompatHelper.readNonNegativeLong(group, "created_at");
            CompatHelper.readNonNegativeLong(group, "updated_at");
            // The group and conversation copies use different keys for the same values.
            // last_message_at pairs with last_message_time, and conversation_updated_at pairs with
            // updated_at.
            checkContract(groupMid.equals(CompatHelper.readDecimalString(item, "last_mid"))
                            && groupSeq.equals(CompatHelper.readDecimalString(item, "last_seq"))
                            && groupLastTime == CompatHelper.readNonNegativeLong(item, "last_message_time")
                            && groupUpdatedAt == CompatHelper.readNonNegativeLong(item, "updated_at"),
                    "Group and conversation versions do not match");
        } else {
            throw CompatHelper.protocolError("Conversation type is invalid");
        }
    }

    /**
     * Fills every null or absent field of body from previous, or from defaults when previous is
     * null. When previous is present, type and target id must not change.
     */
    public static Conversation mergeConversation(String body, Conversation payload,
                                                 Conversation previous,
                                                 int unreadDelta) throws ProtocolException {
        int type = payload.type;
        if (previous != null && (previous.type != type
                || !previous.targetId.equals(payload.targetId))) {
            throw CompatHelper.protocolError("Realtime conversation identity changed");
        }
        JSONObject object;
        try {
            object = new JSONObject(body);
        } catch (JSONException exception) {
            throw new ProtocolException(ErrorCode.PROTOCOL_ERROR,
                    "Realtime conversation JSON is invalid", exception, 0);
        }
        // org.json isNull is true for a missing key as well as an explicit null, so absent fields
        // get defaults too.
        if (object.isNull("unread_count")) {
            long base = previous == null ? 0L : previous.unreadCount;
            // Clamped to 0..100. Previous 98 with delta +5 stores 100; previous 2 with delta -5
            // stores 0. The sum is a long, so an extreme delta cannot wrap.
            putNormalized(object, "unread_count", Math.max(0L,
                    Math.min(100L, base + unreadDelta)));
        }
        if (object.isNull("pinned")) {
            putNormalized(object, "pinned", previous != null && previous.pinned);
        }
        if (object.isNull("muted")) {
            putNormalized(object, "muted", previous != null && previous.muted);
        }
        if (object.isNull("state")) {
            putNormalized(object, "state", "chatting");
        }
        // Only type 2 reads the group object and fills the group fields below.
        if (type == 2) {
            // This keys on group_role still being null. It must run before group_role is filled
            // further down, or it would never fire.
            if (object.isNull("group_role") && previous != null) {
                ConversationDescription group =
                        ConversationDescription.fromJson(CompatHelper.readObject(object, "group"));
                putNormalized(object, "name", previous.applyGroup(group).name);
            }
            if (object.isNull("mention_unread")) {
                putNormalized(object, "mention_unread",
                        previous != null && previous.mentionUnread);
            }
            if (object.isNull("announcement_unread")) {
                long updatedAt = CompatHelper.readNonNegativeLong(object, "announcement_updated_at");
                boolean unread = false;
                // An unchanged announcement version keeps the previous unread flag. A new version
                // is unread only if it is non-zero and the group still has announcement text.
                if (previous != null && previous.announcementUpdatedAt == updatedAt) {
                    unread = previous.announcementUnread;
                } else {
                    JSONObject group = CompatHelper.readObject(object, "group");
                    if (updatedAt > 0 && !group.isNull("announcement")) {
                        unread = true;
                    }
                }
                putNormalized(object, "announcement_unread", unread);
            }
            if (object.isNull("group_role")) {
                MemberRole role;
                // Locale.US keeps the lowercase role name stable under locales with special case
                // rules, such as Turkish dotted and dotless i.
                putNormalized(object, "group_role", previous == null || (role = previous.groupRole) == null
                        ? "member" : role.name().toLowerCase(Locale.US));
            }
            if (object.isNull("send_forbidden_until")) {
                putNormalized(object, "send_forbidden_until",
                        previous == null ? 0L : previous.sendForbiddenUntil);
            }
        }
        return Conversation.fromJson(object);
    }

    public static void putNormalized(JSONObject object, String key, Object value)
            throws ProtocolException {
        try {
            object.put(key, value);
        } catch (JSONException exception) {
            throw new ProtocolException(ErrorCode.PROTOCOL_ERROR,
                    "Unable to normalize realtime conversation", exception, 0);
        }
    }

    /**
     * The key must be present. An explicit null returns null, which callers can tell apart from a
     * delta of 0.
     */
    public static Integer parseUnreadDelta(JSONObject payload) throws ProtocolException {
        checkContract(payload.has("unread_delta"), "unread_delta is missing");
        return payload.isNull("unread_delta") ? null
                : CompatHelper.readIntInRange(payload, "unread_delta",
                Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    private static void checkContract(boolean ok, String message) throws ProtocolException {
        if (!ok) throw CompatHelper.protocolError(message);
    }

    public static void requireEventType(RealtimeEvent event, String expected)
            throws ProtocolException {
        if (!expected.equals(event.type)) throw protocolError("Expected " + expected + " event", null);
    }

    /**
     * Below API 31 the distance is always 0.
     */
    public static float getEdgeDistance(EdgeEffect effect) {
        if (Build.VERSION.SDK_INT >= 31) return EdgeEffectApi31.getDistance(effect);
        return 0f;
    }

    /**
     * Below API 31 the full requested delta is reported as consumed.
     */
    public static float onEdgePull(EdgeEffect effect, float deltaDistance, float displacement) {
        if (Build.VERSION.SDK_INT >= 31) return EdgeEffectApi31.onPull(effect, deltaDistance, displacement);
        EdgeEffectLegacy.onPull(effect, deltaDistance, displacement);
        return deltaDistance;
    }

    /**
     * From API 29 a public call is used. Older releases reach Trace.isTagEnabled through
     * reflection, cached in static fields.
     */
    public static boolean isTraceEnabled() {
        boolean ok = false;
        if (Build.VERSION.SDK_INT >= 29) {
            return TraceApi29.isEnabled();
        }
        try {
            if (isTagEnabledMethod == null) {
                // The tag is stored before the method, so a non-null method always has its tag
                // loaded.
                traceTagApp = Trace.class.getField("TRACE_TAG_APP").getLong(null);
                isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", Long.TYPE);
            }
            ok = (Boolean) isTagEnabledMethod.invoke(null, traceTagApp);
        } catch (Exception e) {
            // Exceptions thrown by isTagEnabled itself are rethrown unchecked. Lookup failures are
            // logged, and the result stays false.
            if (e instanceof InvocationTargetException) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                } else {
                    throw new RuntimeException(cause);
                }
            } else {
                Log.v("Trace", "Unable to call isTagEnabled via reflection", e);
            }
        }
        return ok;
    }

    public static void redirectToLogin(Fragment fragment) {
        if (!fragment.v()) return;

        Intent intent = new Intent(fragment.S(), LoginActivity.class);
        // NEW_TASK with CLEAR_TASK drops the current back stack, so back does not return to the
        // screen that required login.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        fragment.startActivity(intent);
        fragment.Q().finish();
    }

    /**
     * Walks the ContextWrapper chain from the application context down to an Application, or
     * returns null if none is found. On API 30+ each step carries the wrapper's attribution tag to
     * its base.
     */
    public static Application findApplication(Context context) {
        context = getApplicationContextCompat(context);
        while (context instanceof ContextWrapper) {
            if (context instanceof Application) return (Application) context;
            ContextWrapper wrapper = (ContextWrapper) context;
            Context base = wrapper.getBaseContext();
            if (Build.VERSION.SDK_INT >= 30) {
                String tag = ContextApi30.getAttributionTag(wrapper);
                if (tag != null) {
                    base = ContextApi30.getAttributionContext(base, tag);
                }
            }
            context = base;
        }
        return null;
    }

    /**
     * On API 30+ the caller's attribution tag is carried over to the application context.
     */
    public static Context getApplicationContextCompat(Context context) {
        Context out = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= 30) {
            String tag = ContextApi30.getAttributionTag(context);
            if (tag != null) {
                return ContextApi30.getAttributionContext(out, tag);
            }
        }
        return out;
    }

    public static void beginTraceSection(String sectionName) {
        // Section names are limited to 127 characters.
        android.os.Trace.beginSection(sectionName.length() > 127
                ? sectionName.substring(0, 127) : sectionName);
    }

    public static final void initViewTags(View view) {
        NullChecks.checkNotNullParameter(view, "<this>");
        TreeIterator iterator = new TreeIterator();
        ViewTreeWalker walker = new ViewTreeWalker(view, iterator);
        walker.iterator = iterator;
        iterator.walker = walker;
        while (iterator.hasNext()) {
            View view2 = (View) iterator.next();
            ViewTag result = (ViewTag) view2.getTag(R.id.initialized_by_compose);
            if (result == null) {
                result = new ViewTag();
                view2.setTag(R.id.initialized_by_compose, result);
            }
            ArrayList items = result.items;
            int lastIndex = ListSearch.lastIndex(items);
            if (-1 < lastIndex) {
                items.get(lastIndex).getClass();
                throw new ClassCastException();
            }
        }
    }

    /**
     * Works on a copy made by a JSON round trip, so the caller's object is not modified. The
     * defaults match mergeConversation with no previous conversation, except that the announcement
     * version is read from the group object here.
     */
    public static JSONObject normalizeConversation(JSONObject object)
            throws ProtocolException {
        JSONObject payload;
        try {
            payload = new JSONObject(object.toString());
        } catch (JSONException exception) {
            throw new ProtocolException(ErrorCode.PROTOCOL_ERROR,
                    "Realtime conversation JSON is invalid", exception, 0);
        }
        if (payload.isNull("unread_count")) {
            putNormalized(payload, "unread_count", 0);
        }
        if (payload.isNull("pinned")) {
            putNormalized(payload, "pinned", false);
        }
        if (payload.isNull("muted")) {
            putNormalized(payload, "muted", false);
        }
        if (payload.isNull("state")) {
            putNormalized(payload, "state", "chatting");
        }
        // optString gives an empty string for a missing type, so such a conversation gets only the
        // common defaults.
        if ("group".equals(payload.optString("type"))) {
            if (payload.isNull("mention_unread")) {
                putNormalized(payload, "mention_unread", false);
            }
            if (payload.isNull("announcement_unread")) {
                JSONObject group = CompatHelper.readObject(payload, "group");
                long updatedAt = CompatHelper.readNonNegativeLong(group,
                        "announcement_updated_at");
                boolean unread = updatedAt > 0 && !group.isNull("announcement");
                putNormalized(payload, "announcement_unread", unread);
            }
            if (payload.isNull("group_role")) {
                putNormalized(payload, "group_role", "member");
            }
            if (payload.isNull("send_forbidden_until")) {
                putNormalized(payload, "send_forbidden_until", 0L);
            }
        }
        return payload;
    }

    /**
     * Called only for an out-of-range index, so a non-negative index is taken to exceed size.
     */
    public static String badIndexMessage(int index, int size, String desc) {
        if (index < 0) {
            return b_2.z("%s (%s) must not be negative", desc, index);
        }
        if (size < 0) {
            throw new IllegalArgumentException(Strings.withNumber(size, "negative size: "));
        }
        // index > size
        return b_2.z(
                "%s (%s) must not be greater than size (%s)", desc, index, size);
    }

    /**
     * Valid range is 0 <= index < size. checkPositionIndex also allows index == size.
     */
    public static void checkElementIndex(int index, int size) {
        if (!(index >= 0 && index < size)) {
            String desc = "index";
            String result;
            if (index >= 0) {
                if (size < 0) {
                    throw new IllegalArgumentException(Strings
                            .withNumber(size, "negative size: "));
                }
                result = b_2.z(
                        "%s (%s) must be less than size (%s)", desc, index, size);
            } else {
                result = b_2.z(
                        "%s (%s) must not be negative", desc, index);
            }
            throw new IndexOutOfBoundsException(result);
        }
    }

    public static void checkPositionIndexes(int start, int end, int size) {
        if (start < 0 || end < start || end > size) {
            // Start is reported before end. Start 5, end 3, size 10 gives "end index (3) must not
            // be less than start index (5)"; start -1 reports the start.
            String result = start >= 0 && start <= size
                    ? end >= 0 && end <= size
                    ? b_2.z("end index (%s) must not be less than start index (%s)", end, start)
                    : badIndexMessage(end, size, "end index")
                    : badIndexMessage(start, size, "start index");
            throw new IndexOutOfBoundsException(result);
        }
    }

    public static void checkPositionIndex(int index, int size) {
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException(badIndexMessage(index, size, "index"));
        }
    }

    public static void checkArgumentFormat(long actual, String format, boolean condition) {
        if (!condition) throw new IllegalArgumentException(b_2.z(format, actual));
    }

    /**
     * Works like Arrays.copyOf: a shorter length truncates, a longer one pads with 0f, and a
     * negative one throws IllegalArgumentException.
     */
    public static float[] copyFloatArray(float[] array, int newLength) {
        if (newLength >= 0) {
            int arrayLength = array.length;
            if (arrayLength < 0) throw new java.lang.ArrayIndexOutOfBoundsException();
            int copyCount = Math.min(newLength, arrayLength);
            float[] copyOfArray = new float[newLength];
            System.arraycopy(array, 0, copyOfArray, 0, copyCount);
            return copyOfArray;
        } else {
            throw new java.lang.IllegalArgumentException();
        }
    }

    /**
     * A null source is allowed, and any IOException from close is discarded.
     */
    public static void closeQuietly(DataSource dataSource) {
        if (dataSource != null) {
            try {
                dataSource.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Computes C(n, r) for 0 <= r <= n in int arithmetic, using the smaller of r and n - r.
     * Dividing as it goes stays exact, because a product of k consecutive integers is divisible by
     * k!. For binomial(5, 2): 5/1 = 5, then 5*4/2 = 10. Each partial result times the next factor
     * must fit in an int.
     */
    public static int binomial(int n, int r) {
        int smaller = n - r;
        int larger = r;
        if (smaller > larger) {
            int swap = smaller;
            smaller = larger;
            larger = swap;
        }
        int value = 1;
        int divisor = 1;
        for (; n > larger; n--) {
            value *= n;
            if (divisor <= smaller) {
                value /= divisor;
                divisor++;
            }
        }
        for (; divisor <= smaller; divisor++) {
            value /= divisor;
        }
        return value;
    }

    public static int countValidSequences(int[] blockSizes, int switchCount, boolean isHorizontal) {
        int maxBlockSize = 0;
        for (int blockSize : blockSizes) maxBlockSize += blockSize;
        int selectIdx = blockSizes.length;
        int partialLoad = 0;
        int totalBlocks = 0;
        for (int i = 0; i < selectIdx - 1; i++) {
            int currentPattern = 1 << i;
            partialLoad |= currentPattern;
            int j = 1;
            for (; j < blockSizes[i]; j++) {
                int currentSlice = maxBlockSize - j;
                int currentSelect = selectIdx - i;
                int nodesLeft = currentSelect - 2;
                int futureSequences = binomial(currentSlice - 1, nodesLeft);
                if (isHorizontal && partialLoad == 0
                        && currentSlice - (currentSelect - 1) >= currentSelect - 1) {
                    futureSequences -= binomial(currentSlice - currentSelect, nodesLeft);
                }
                if (currentSelect - 1 > 1) {
                    int newSum = 0;
                    for (int localSwitch = currentSlice - nodesLeft; localSwitch > switchCount; localSwitch--) {
                        newSum += binomial(currentSlice - localSwitch - 1, currentSelect - 3);
                    }
                    futureSequences -= (selectIdx - 1 - i) * newSum;
                } else if (currentSlice > switchCount) {
                    futureSequences--;
                }
                totalBlocks += futureSequences;
                partialLoad &= ~currentPattern;
            }
            maxBlockSize -= j;
        }
        return totalBlocks;
    }

    public static long gcd(
            long a,
            long b
    ) {
        b_2.k(a, "a");
        b_2.k(b, "b");
        if (a == 0) { // 0 % b == 0, so b divides a, but the converse doesn't hold.
            return b; // gcd(0, b) == b; gcd(0, 0) == 0
        }
        if (b == 0) {
            return a; // gcd(a, 0) == a for a != 0
        }
        int aTwos = Long.numberOfTrailingZeros(a);
        a >>= aTwos; // Loop invariant: a == 1 mod 2
        int bTwos = Long.numberOfTrailingZeros(b);
        b >>= bTwos; // Loop invariant: b == 1 mod 2
        while (a != b) { // Loop invariant: a, b == 1 mod 2, gcd == gcd(a,b)
            long delta = a - b; // gcd == gcd(|delta|, min(a, b))
            long minDeltaOrZero = delta & (delta >> (Long.SIZE - 1));
            // a < b implies a > (a - b) and gcd == gcd(b - a, a).
            // Likewise, a > b implies b > (b - a) and gcd == gcd(a - b, b)
            a = delta - minDeltaOrZero - minDeltaOrZero; // a == |delta|
            b += minDeltaOrZero; // b == min(a, b)
            a >>= Long.numberOfTrailingZeros(a);
            // a, b == 1 mod 2 and gcd == gcd(a, b)
        }
        // Restores the shared factors of two. For gcd(12, 18) the odd parts are 3 and 9, the loop
        // reaches 3, and 3 << min(2, 1) gives 6.
        return a << Math.min(aTwos, bTwos);
    }

    /**
     * A zero divisor throws ArithmeticException. For HALF_EVEN on 7 / 2: div is 3 and remainder 1
     * is exactly half, and 3 is odd, so the result is 4. On -7 / 2 the same rule gives -4.
     */
    public static long divideRounded(
            long value,
            long divisor,
            RoundingMode mode) {
        mode.getClass();
        long div = value / divisor;
        long rem = value - (divisor * div); // equals value % divisor
        if (rem == 0) {
            return div;
        }
        // The sign bit of value ^ divisor makes signum +1 when the signs match and -1 otherwise.
        int signum = 1 | (int) ((value ^ divisor) >> (Long.SIZE - 1));
        boolean increment;
        switch (mode) {
            case UNNECESSARY:
                if (rem != 0) {
                    throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
                }
                // fall through
            case DOWN:
                increment = false;
                break;

            case UP:
                increment = true;
                break;

            case CEILING:
                increment = signum > 0;
                break;

            case FLOOR:
                increment = signum < 0;
                break;

            case HALF_EVEN:
            case HALF_DOWN:
            case HALF_UP:
                long absRem = Math.abs(rem);
                long cmpRemToHalfDivisor = absRem - (Math.abs(divisor) - absRem);
                // subtracting two nonnegative longs can't overflow
                // cmpRemToHalfDivisor has the same sign as compare(abs(rem), abs(divisor) / 2).
                if (cmpRemToHalfDivisor == 0) { // exactly on the half mark
                    increment = (mode == RoundingMode.HALF_UP || (mode == RoundingMode.HALF_EVEN && (div & 1) != 0));
                } else {
                    increment = cmpRemToHalfDivisor > 0; // closer to the UP value
                }
                break;
            default:
                throw new AssertionError();
        }
        return increment ? div + signum : div;
    }

    public static int toChannelCount(String sampleMimeType) {
        int trackType = MimeTypes.getTrackType(sampleMimeType);
        return trackType == 4 ? 2 : trackType;
    }

    /**
     * Maps the single-bit flags 1 to 256 to bit positions 0 to 8, so 32 gives 5. Zero, combined
     * flags and larger values throw.
     */
    public static int typeIndex(int type) {
        switch (type) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 4:
                return 2;
            case 8:
                return 3;
            case 16:
                return 4;
            case 32:
                return 5;
            case 64:
                return 6;
            case 128:
                return 7;
            case 256:
                return 8;
            default:
                throw new IllegalArgumentException(Strings.withNumber(type,
                        "type needs to be >= FIRST and <= LAST, type="));
        }
    }

    /**
     * Requires an already completed future. An interrupt during get is absorbed and the loop
     * retries. The interrupt flag is restored before returning or rethrowing.
     */
    public static Object getDone(GroupMemberAction future) throws ExecutionException {
        boolean interrupted = false;
        if (!future.isDone()) {
            throw new IllegalStateException(b_2.z("Future was expected to be done: %s", future));
        }
        while (true) {
            Object value;
            try {
                value = future.get();
            } catch (InterruptedException e) {
                interrupted = true;
                continue;
            } catch (Throwable e) {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                throw e;
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            return value;
        }
    }

    /**
     * An int[] is widened into a new array. A long[] is returned as the same instance. Anything
     * else gives null.
     */
    public static long[] toLongArray(Serializable vector) {
        if (vector instanceof int[]) {
            int[] intArray = (int[]) vector;
            long[] longArray = new long[intArray.length];
            for (int i = 0; i < intArray.length; i++) {
                longArray[i] = intArray[i];
            }
            return longArray;
        }
        return vector instanceof long[] ? (long[]) vector : null;
    }

    public static WavChunkHeader findWavChunk(int booleanFlags, ExtractorInput placeObjectFlags,
                                              ByteReader parserTag)
            throws EOFException, InterruptedIOException, ParserException, MessageRef, DataAccessException, ContentException, ReadException, GroupSession, LimitException {
        WavChunkHeader wavChunkHeader = WavChunkHeader.peek(placeObjectFlags, parserTag);
        while (wavChunkHeader.id != booleanFlags) {
            Helpers.logValue(wavChunkHeader.id, "Ignoring unknown WAV chunk: ", "WavHeaderReader");
            // Skips the 8-byte header plus the body, and one pad byte when the size is odd, since
            // RIFF chunks are word-aligned. A 13-byte body skips 22 bytes.
            long bytesToSkip = 8 + wavChunkHeader.size;
            if (wavChunkHeader.size % 2 != 0) {
                bytesToSkip += 1;
            }
            // skipFully takes an int, so a larger skip fails instead of truncating the count.
            if (bytesToSkip > Integer.MAX_VALUE) {
                throw ParserException.b(
                        "Chunk is too large (~2GB+) to skip; id: " + wavChunkHeader.id);
            }
            placeObjectFlags.skipFully((int) bytesToSkip);
            wavChunkHeader = WavChunkHeader.peek(placeObjectFlags, parserTag);
        }
        return wavChunkHeader;
    }

    public static boolean isWavStream(ExtractorInput placeObjectFlags)
            throws EOFException, InterruptedIOException, MessageRef, DataAccessException, ContentException, ReadException, GroupSession, LimitException {
        ByteReader scratch = new ByteReader(8);
        int riffFormat = WavChunkHeader.peek(placeObjectFlags, scratch).id;
        // "RIFF" or "RF64"
        if (riffFormat != 1380533830 && riffFormat != 1380333108) {
            return false;
        }
        // scratch is reused for the next four bytes, so its position must be reset before readInt.
        placeObjectFlags.peekFully(scratch.data, 0, 4, false);
        scratch.setPosition(0);
        int waveFormat = scratch.readInt();
        // "WAVE"
        if (waveFormat != 1463899717) {
            Logger.warn("WavHeaderReader", "Unsupported form type: " + waveFormat);
            return false;
        }
        return true;
    }

    /**
     * Folds the high word into the low one, giving the same value as Long.hashCode.
     */
    public static int hashLong(long x) {
        return (int) (x ^ (x >>> 32));
    }

    public static void checkNotNull(Object reference, String errorMessage) {
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        }
    }

    /**
     * More than 65 leading zeros across a, ~a, b and ~b means the product fits and is returned
     * unchecked. The limit is Long.MAX_VALUE for like signs and wraps to Long.MIN_VALUE when the
     * signs differ, so (Long.MAX_VALUE, -2) gives Long.MIN_VALUE.
     */
    public static long saturatedMultiply(long a, long b) {
        int leadingZeros =
                Long.numberOfLeadingZeros(a)
                        + Long.numberOfLeadingZeros(~a)
                        + Long.numberOfLeadingZeros(b)
                        + Long.numberOfLeadingZeros(~b);
        if (leadingZeros > Long.SIZE + 1) {
            return a * b;
        }
        long limit = Long.MAX_VALUE + ((a ^ b) >>> (Long.SIZE - 1));
        // Fewer than 64 leading zeros always overflows, as does MIN_VALUE times a negative.
        // Between those bounds the division check decides.
        if ((leadingZeros < Long.SIZE) | ((b == Long.MIN_VALUE) & (a < 0))) {
            return limit;
        }
        long product = a * b;
        if (a != 0 && (product / a != b)) {
            return limit;
        }
        return product;
    }

    /**
     * Null on either side means no morph. Otherwise the arrays must match in length, and each node
     * pair in command type and parameter count.
     */
    public static boolean canMorph(PathNode[] from, PathNode[] to) {
        if (from != null && to != null) {
            if (from.length != to.length) {
                return false;
            }
            for (int i = 0; i < from.length; i++) {
                PathNode node = from[i];
                PathNode other = to[i];
                if (node.type != other.type || node.params.length != other.params.length) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static PathNode[] deepCopyNodes(PathNode[] source) {
        PathNode[] copy = new PathNode[source.length];
        for (int i = 0; i < source.length; i++) {
            copy[i] = new PathNode(source[i]);
        }
        return copy;
    }

    // Splits path data at command letters (exponent markers excluded) and parses each command's numbers.
    public static PathNode[] parsePathNodes(String pathData) {
        ArrayList<PathNode> list = new ArrayList<>();
        // Scanning starts at 1 so the first command letter does not close an empty segment.
        int end = 1;
        int start = 0;
        for (; end < pathData.length(); end++) {
            for (; end < pathData.length(); end++) {
                char c = pathData.charAt(end);
                // A product of two differences is <= 0 only when c lies between the bounds, so
                // this tests for an ASCII letter. e and E are excluded because they mark
                // exponents.
                if (((c - 'Z') * (c - 'A') <= 0 || (c - 'z') * (c - 'a') <= 0) && c != 'e'
                        && c != 'E') {
                    break;
                }
            }
            String segment = pathData.substring(start, end).trim();
            if (!segment.isEmpty()) {
                float[] values;
                // z and Z segments take no numbers.
                if (segment.charAt(0) != 'z' && segment.charAt(0) != 'Z') {
                    try {
                        // The segment length bounds the number count, since each number takes at
                        // least one character.
                        float[] results = new float[segment.length()];
                        int length = segment.length();
                        // Numbers start after the command letter at index 0.
                        int startPosition = 1;
                        int count = 0;
                        while (startPosition < length) {
                            int position = startPosition;
                            boolean previousIsExponent = false;
                            boolean seenDot = false;
                            boolean endOfNumber = false;
                            boolean nextStartsHere = false;
                            for (; position < segment.length(); position++) {
                                char c = segment.charAt(position);
                                if (c != ' ') {
                                    if (c != 'E' && c != 'e') {
                                        switch (c) {
                                            case ',':
                                                previousIsExponent = false;
                                                endOfNumber = true;
                                                break;
                                            case '-':
                                                // A '-' starts a new number unless it comes first or
                                                // follows an exponent marker. So "1-2" gives 1 and
                                                // -2, while "1e-2" stays one number.
                                                if (position != startPosition && !previousIsExponent) {
                                                    previousIsExponent = false;
                                                    endOfNumber = true;
                                                    nextStartsHere = true;
                                                    break;
                                                }
                                                previousIsExponent = false;
                                                break;
                                            case '.':
                                                // A second '.' starts a new number, so "1.5.5" gives
                                                // 1.5 and .5.
                                                if (!seenDot) {
                                                    previousIsExponent = false;
                                                    seenDot = true;
                                                    break;
                                                }
                                                previousIsExponent = false;
                                                endOfNumber = true;
                                                nextStartsHere = true;
                                                break;
                                            default:
                                                previousIsExponent = false;
                                                break;
                                        }
                                    } else {
                                        previousIsExponent = true;
                                    }
                                } else {
                                    previousIsExponent = false;
                                    endOfNumber = true;
                                }
                                if (endOfNumber) {
                                    break;
                                }
                            }
                            if (startPosition < position) {
                                results[count] = Float.parseFloat(segment.substring(startPosition, position));
                                count++;
                            }
                            // A delimiter that begins the next number is not skipped.
                            if (nextStartsHere) {
                                startPosition = position;
                            } else {
                                startPosition = position + 1;
                            }
                        }
                        values = copyFloatArray(results, count);
                    } catch (NumberFormatException e) {
                        throw new RuntimeException(Strings.concat("error in parsing \"", segment, "\""), e);
                    }
                } else {
                    values = new float[0];
                }
                list.add(new PathNode(segment.charAt(0), values));
            }
            start = end;
        }
        // A final one-character command, such as a trailing Z, is left over after the loop and
        // added here. A one-character path also lands here.
        if (end - start == 1 && start < pathData.length()) {
            list.add(new PathNode(pathData.charAt(start), new float[0]));
        }
        return list.toArray(new PathNode[0]);
    }

    public abstract void onError(Throwable error);

    public abstract View findView(int id);

    public abstract boolean isActive();

    public abstract void bind(MessageMenuHandler handler);

    public abstract void putNext(Waiter waiter, Waiter next);

    public abstract void putThread(Waiter waiter, Thread thread);

    public abstract boolean casListeners(FutureState future, Listener expected, Listener update);

    public abstract boolean casValue(FutureState future, Object expected, Object update);

    public abstract boolean casWaiters(FutureState future, Waiter expected, Waiter update);
}

/*
 * Validates and builds the text frames of a realtime chat WebSocket protocol. Before connecting it
 * checks the auth result and its JWT-shaped token, and picks or validates the socket URL. It
 * encodes auth and typing commands and parses each incoming frame into a RealtimeEvent, which the
 * event-specific parsers then check by type and payload. Conversation payloads are checked for
 * agreement between conversation and group fields, then filled from a previous Conversation or
 * from defaults so that null fields get concrete values before Conversation.fromJson. Validation
 * failures surface as ProtocolException with an ErrorCode, and the methods keep no mutable state
 * beyond static constants.
 */
package app.chat;

import app.chat2.ConnectionError;
import app.chat2.Conversation;
import app.chat2.ConversationDescription;
import app.chat2.ErrorCode;
import app.chat2.ImFacade;
import app.chat2.MemberRole;
import app.chat2.ProtocolException;
import app.chat2.RealtimeEvent;
import app.chat2.UserProfile;
import app.compat.CompatHelper;
import app.dispatch.ConnectionReady;
import app.auth.User;
import app.session.SessionTask;
import app.util.Interpolator;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.melnobex.host.LoginActivity;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RealtimeProtocol {

    /**
     * One MiB. parseEvent compares it with both the UTF-16 length and the UTF-8 byte count of a
     * frame.
     */
    private static final int MAX_FRAME_BYTES = 1024 * 1024;
    /**
     * Used as the length limit for user_id in connection.ready; user ids inside tokens are limited
     * by MAX_USER_ID_CODE_POINTS instead.
     */
    private static final int MAX_USER_ID_BYTES = 64;
    private static final int MAX_USER_ID_CODE_POINTS = 64;
    /**
     * Compared with String.length, so it caps UTF-16 chars; validateAuthResult and
     * buildAuthCommand share the same limit.
     */
    private static final int MAX_TOKEN_BYTES = 16 * 1024;
    private static final int MAX_ID_CHARACTERS = 128;
    private static final int MAX_EVENT_NAME_CHARACTERS = 64;

    /**
     * Builds rather than throws, so callers write "throw authError(...)" and the compiler sees the
     * branch end.
     */
    public static ProtocolException authError(String message) {
        return new ProtocolException(ErrorCode.AUTH_INVALID, message);
    }

    /**
     * The cause may be null; most callers in this class pass null for plain contract failures.
     */
    public static ProtocolException protocolError(String message, JSONException cause) {
        return new ProtocolException(ErrorCode.PROTOCOL_ERROR, message, cause, 0);
    }

    /**
     * The checks run in a fixed order: null result, clock, token length and edge whitespace, three
     * non-empty segments, header alg/typ, payload user_id and exp, and signature length. After
     * that come the identity, expiry and renewal-user comparisons. ProtocolExceptions thrown
     * inside the try are not caught there, so they keep their own messages.
     */
    public static void validateAuthResult(long nowSeconds, SessionTask authResult,
                                          String expectedUserId) throws ProtocolException {
        if (authResult == null) throw authError("AuthProvider returned no auth result");
        if (nowSeconds <= 0) throw authError("SDK clock is invalid");
        // The user id is taken from the auth result's target; the token's user_id must equal it
        // further down.
        String threadUserId = Interpolator.resolveUserId((User) authResult.target, null,
                ErrorCode.AUTH_INVALID);
        String token = (String) authResult.argument;
        if (token == null || token.isEmpty() || token.length() > MAX_TOKEN_BYTES
                || !token.equals(token.trim())) {
            throw authError("Auth token has an invalid length");
        }
        // A limit of -1 keeps trailing empty strings, so "a.b." yields four parts and is rejected
        // rather than shortened to two.
        String[] segments = token.split("\\.", -1);
        if (segments.length != 3 || segments[0].isEmpty() || segments[1].isEmpty()
                || segments[2].isEmpty()) {
            throw authError("Auth token must be a three-part JWT");
        }
        String tokenUserId;
        long tokenExpiry;
        try {
            JSONObject header = parseJsonPayload(segments[0]);
            // Only an HS256/JWT header passes; a missing alg or typ gives null, which also fails
            // the equals check.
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
            // The signature is decoded as canonical base64url and must be 32 bytes, the size of an
            // HS256 MAC, e.g. a 43-char segment.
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
        // compared with nowSeconds, so exp is read in seconds, as JWTs write it.
        if (authResult.serial != tokenExpiry) {
            throw authError("Auth expiry does not match token expiry");
        }
        // Expiry equal to now already counts as expired; e.g. serial 1000 with nowSeconds 1000 is
        // rejected.
        if (authResult.serial <= nowSeconds) {
            throw authError("Auth token is expired");
        }
        // A null expectedUserId skips this check; a mismatch here is USER_CHANGED, not
        // AUTH_INVALID, so callers can tell a switched user from a bad token.
        if (expectedUserId != null && !expectedUserId.equals(threadUserId)) {
            throw new ProtocolException(ErrorCode.USER_CHANGED,
                    "AuthProvider returned a different user during renewal");
        }
    }

    /**
     * Accepts 1 to 64 code points with no leading or trailing whitespace and no ASCII control
     * characters. Characters are counted by code point, so one emoji (two chars) counts once.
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
     * Works on the Number's decimal text, so only plain digit strings pass. A Double such as 1.5E9
     * fails on '.' or 'E', and a negative value fails on '-'. Digits that overflow long fail in
     * parseLong.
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
        try {
            long expiry = Long.parseLong(raw);
            // The minus sign is already rejected above, so this only catches zero, e.g. "0" or
            // "000".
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
     * A 128-entry lookup indexed by ASCII code, holding each base64url digit value (A-Z 0-25, a-z
     * 26-51, 0-9 52-61, '-' 62, '_' 63) and -1 elsewhere. '=' padding and the '+' and '/' of
     * standard base64 are therefore rejected.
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

    /**
     * Decodes unpadded base64url with a bit accumulator. Each character adds 6 bits, and a byte is
     * emitted whenever 8 or more are pending. Only the low bits of buffer are read, so the older
     * bits that shift past the top of the int do no harm.
     */
    public static byte[] decodeBase64Url(String value) throws ProtocolException {
        int remainder = value.length() % 4;
        // A remainder of 1 leaves a single 6-bit character, which cannot form a byte; remainders 2
        // and 3 give one and two trailing bytes.
        if (value.isEmpty() || remainder == 1) {
            throw authError("Auth token contains invalid base64url data");
        }
        // Exact output size for unpadded input: e.g. 43 chars give 258 bits, so 32 bytes, and 2
        // bits are left over.
        byte[] decoded = new byte[value.length() * 6 / 8];
        int buffer = 0;
        int bits = 0;
        int written = 0;
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            int mapped = character < BASE64URL_VALUES.length
                    ? BASE64URL_VALUES[character] : -1;
            if (mapped < 0) {
                throw authError("Auth token contains invalid base64url data");
            }
            buffer = (buffer << 6) | mapped;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                decoded[written++] = (byte) ((buffer >> bits) & 0xFF);
            }
        }
        // Leftover bits must be zero; otherwise two different strings would decode to the same
        // bytes, e.g. a last character one step above the canonical one.
        if (bits > 0 && (buffer & ((1 << bits) - 1)) != 0) {
            throw authError("Auth token contains non-canonical base64url data");
        }
        return decoded;
    }

    /**
     * Decodes a JWT segment, then decodes UTF-8 with REPORT actions, so malformed bytes throw
     * CharacterCodingException instead of becoming replacement characters.
     */
    public static JSONObject parseJsonPayload(String segment)
            throws CharacterCodingException, ProtocolException, JSONException {
        byte[] bytes = decodeBase64Url(segment);
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        return new JSONObject(decoder.decode(ByteBuffer.wrap(bytes)).toString());
    }

    public static String resolveSocketUrl(String serverUrl, String explicitSocketUrl)
            throws ProtocolException {
        if (explicitSocketUrl != null && !explicitSocketUrl.trim().isEmpty()) {
            return validateWebSocketUrl(explicitSocketUrl);
        }
        Objects.requireNonNull(serverUrl, "serverUrl");
        serverUrl = ImFacade.normalizeServerUrl(serverUrl);
        int separator = serverUrl.indexOf(':');
        // The match ignores case and looks only at the first five characters, so "HTTPS" also maps
        // to wss.
        String scheme = serverUrl.regionMatches(true, 0, "https", 0, 5)
                ? "wss" : "ws";
        // The substring starts at the first colon, so it keeps "://" and everything after it.
        return scheme + serverUrl.substring(separator) + "/ws";
    }

    /**
     * Returns the trimmed string, not the original value. It needs a ws or wss scheme (any case)
     * and a non-empty host, and rejects user info, a query or a fragment.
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
     * The connection.error payload: request_id may be absent, in which case no id validation runs;
     * code must be at least 1; msg and retryable are required reads.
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

    /**
     * request_id is required here, unlike in connection.error. The heartbeat interval must lie
     * within 5000 to 300000 ms, i.e. 5 seconds to 5 minutes.
     */
    public static ConnectionReady parseConnectionReady(RealtimeEvent event)
            throws ProtocolException {
        requireEventType(event, "connection.ready");
        JSONObject payload = event.data();
        String requestId = CompatHelper.readString(payload, "request_id", MAX_ID_CHARACTERS, false);
        validateId(requestId, "data.request_id");
        String userId = CompatHelper.readString(payload, "user_id", MAX_USER_ID_BYTES, false);
        // Edge whitespace is rejected so the id can be compared exactly with the authenticated
        // user's id.
        if (!userId.equals(userId.trim())) {
            throw protocolError("data.user_id cannot contain edge whitespace", null);
        }
        int interval = CompatHelper.readIntInRange(payload, "heartbeat_interval_ms", 5000, 300000);
        return new ConnectionReady(requestId, userId, interval);
    }

    /**
     * Produces {"action":"auth","request_id":...,"data":{"token":...}} after checking the request
     * id and that the token holds only base64url characters and dots.
     */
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
            // A JSONException is rethrown unchecked, so callers handle only ProtocolException,
            // which reports bad input.
            throw new IllegalStateException("Unable to encode WebSocket auth command", exception);
        }
    }

    /**
     * Only ids of the form "friend_" plus 1 or more characters from [A-Za-z0-9_-] are accepted,
     * with at most 512 chars in total, prefix included.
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
        // This runs after the character loop, which does nothing for a bare "friend_", so the
        // empty suffix is caught here.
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
     * Rejects frames over the limit in either measure before parsing. The UTF-8 byte count is kept
     * in the RealtimeEvent.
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
            // Scans the event name as dot-separated segments. Each segment starts with a lowercase
            // letter, continues with lowercase letters, digits or '_', and there must be at least
            // one dot. expectSegment is true right after a dot or at the start. e.g.
            // "connection.ready" passes, while "ready", "a..b", "a." and "1a.b" fail.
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
            if (expectSegment || !sawDot) {
                throw protocolError("event must be a lowercase dotted name", null);
            }
            long sentAt = CompatHelper.readNonNegativeLong(object, "sent_at");
            // Zero passes readNonNegativeLong, so it is rejected separately.
            if (sentAt == 0) throw protocolError("sent_at must be positive", null);
            JSONObject payload = CompatHelper.readObject(object, "data");
            // The data object is stored as its JSON text, not as the parsed JSONObject.
            return new RealtimeEvent(eventId, eventName, sentAt, payload.toString(), bytes);
        } catch (JSONException exception) {
            throw protocolError("WebSocket event must be a JSON object", exception);
        }
    }

    /**
     * Ids are 1 to 128 chars drawn from ASCII letters, digits and "-_.:"; the field name is only
     * used in the message.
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
     * Checks a conversation item before it is used. A friend item needs mention_unread present and
     * false, and a peer whose userId equals target_id. A group item needs group_id equal to
     * target_id and 1 to 32 chars of [A-Za-z0-9._-]. Its versions and announcement state must
     * agree with the item. Any other type is rejected.
     */
    public static void validateConversationPayload(JSONObject item) throws ProtocolException {
        String type = CompatHelper.readString(item, "type", 16, false);
        String targetId = CompatHelper.readString(item, "target_id", 64, false);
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
            checkContract(targetId.equals(groupId)
                            && groupId.matches("[A-Za-z0-9._-]{1,32}"),
                    "Conversation group does not match target_id");
            // The return values of these reads are ignored; only whether each read throws matters
            // here.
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
            // Passes when announcement_unread is null or false, or when the group still has an
            // announcement text.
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
            // The group's last_mid, last_seq, last message time and update time must equal the
            // item's copies exactly; any drift fails the whole payload.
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
     * Fills null fields of the realtime body from the previous Conversation, or from defaults when
     * there is none, then builds a new Conversation. The payload only supplies type and targetId
     * for the identity check, which must match previous when one exists.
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
        if (object.isNull("unread_count")) {
            // The base is a long, so base + unreadDelta cannot overflow. The sum is clamped to
            // 0..100: previous 98 with delta 5 gives 100, and previous 2 with delta -5 gives 0.
            long base = previous == null ? 0L : previous.unreadCount;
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
        if (type == 2) {
            // This must run before group_role is filled below; afterwards group_role would no
            // longer be null and the name would not be recomputed from previous.applyGroup.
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
                // The announcement version comes from the item's top level. An unchanged version
                // keeps the previous unread flag. A new version is unread only if it is positive
                // and the group has an announcement.
                long updatedAt = CompatHelper.readNonNegativeLong(object, "announcement_updated_at");
                boolean unread = false;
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
                // The role name is lowercased with Locale.US so the result does not depend on the
                // device's locale, e.g. the Turkish dotless i.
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

    /**
     * Writes through JSONObject.put and reports a JSONException as PROTOCOL_ERROR;
     * mergeConversation and normalizeConversation both rely on this.
     */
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
     * The key must be present. An explicit JSON null returns null, which differs from a delta of
     * 0; any int value is accepted.
     */
    public static Integer parseUnreadDelta(JSONObject payload) throws ProtocolException {
        checkContract(payload.has("unread_delta"), "unread_delta is missing");
        return payload.isNull("unread_delta") ? null
                : CompatHelper.readIntInRange(payload, "unread_delta",
                Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Uses CompatHelper's error builder, unlike requireEventType, which uses the local
     * protocolError.
     */
    private static void checkContract(boolean ok, String message) throws ProtocolException {
        if (!ok) throw CompatHelper.protocolError(message);
    }

    public static void requireEventType(RealtimeEvent event, String expected)
            throws ProtocolException {
        // The event type must match exactly, e.g. "connection.ready"; no case folding or prefix
        // match is done.
        if (!expected.equals(event.type)) throw protocolError("Expected " + expected + " event", null);
    }

    public static void redirectToLogin(Fragment fragment) {
        // A fragment that is not added has no context, and requireContext would throw, so the call
        // does nothing then.
        if (!fragment.isAdded()) return;

        Intent intent = new Intent(fragment.requireContext(), LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK starts the login screen in a fresh task, so back
        // navigation cannot return to the old screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        fragment.startActivity(intent);
        fragment.requireActivity().finish();
    }

    /**
     * Works on a copy made by serializing and reparsing, so the caller's object is never modified.
     * Null fields get defaults with no previous state: unread 0, not pinned, not muted, state
     * "chatting", and for groups, member role and no send restriction.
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
        if ("group".equals(payload.optString("type"))) {
            if (payload.isNull("mention_unread")) {
                putNormalized(payload, "mention_unread", false);
            }
            if (payload.isNull("announcement_unread")) {
                JSONObject group = CompatHelper.readObject(payload, "group");
                // Unlike mergeConversation, the announcement version is read from the nested group
                // object, not from the item's top level.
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
}

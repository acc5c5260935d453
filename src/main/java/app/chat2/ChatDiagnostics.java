/*
 * Builds JSON diagnostics for chat sync and for call and HTTP failures, then queues them for
 * upload on one background thread. init must run first to load the device record into instance;
 * until then, reportEvent drops every event. reportCallError and reportHttpError filter failures
 * and build a context object. They classify the exception with severityOf and errorCode, then hand
 * off to reportEvent, which adds user, device and build fields and submits a DispatchTask to
 * executor. The describe helpers render conversations, messages and server pages as JSON, and
 * appendMismatches names the fields where a message differs from a stored summary.
 */
package app.chat2;

import android.app.Application;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.auth.User;
import app.dispatch.DispatchTask;
import app.session.SessionTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChatDiagnostics {

    /**
     * Set by init under double-checked locking and volatile so other threads see the published
     * record; while it is null, events are dropped.
     */
    public static volatile app.chat2.DeviceInfo instance;
    /**
     * Single-threaded, so queued reports are dispatched one at a time in submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(1));

    /**
     * Appends the name of each field where message differs from summary and returns the same
     * array, so calls can be chained. A null summary adds only last_message_missing and checks
     * nothing else. For SYSTEM messages with a system payload, the compared text is system.userId,
     * as in describeMessage. Example: if only status and updatedAt differ, the result gains
     * [status, updated_at].
     */
    public static JSONArray appendMismatches(JSONArray result, Message2 message, MessageSummary summary) {
        int dispatch;
        if (summary == null) {
            return result.put("last_message_missing");
        }
        String currentText;
        if (message.type == MessageType.SYSTEM && message.system != null) {
            currentText = message.system.userId;
        } else {
            currentText = message.text;
        }
        // messageId and conversationSeq are dereferenced directly, so they must be non-null on the
        // message.
        if (!message.messageId.equals(summary.mid)) {
            result.put("mid");
        }
        if (!message.conversationSeq.equals(summary.conversationSeq)) {
            result.put("conversation_seq");
        }
        String messageSender = message.senderId;
        String summarySender = summary.senderId;
        // Null-aware comparison: two nulls match, while a null against a value counts as a
        // mismatch.
        if (messageSender == null ? summarySender != null : !messageSender.equals(summarySender)) {
            result.put("sender_id");
        }
        if (message.type != summary.type) {
            result.put("type");
        }
        if (message.status != summary.status) {
            result.put("status");
        }
        String summaryText = summary.text;
        if (currentText == null ? summaryText != null : !currentText.equals(summaryText)) {
            result.put("text");
        }
        String messageFileName;
        if (message.media == null) {
            messageFileName = null;
        } else {
            messageFileName = message.media.fileName;
        }
        String summaryFileName = summary.fileName;
        // dispatch becomes 1 when the file names match, with both null counting as a match, and 0
        // otherwise.
        if (messageFileName == null) {
            dispatch = summaryFileName == null ? 1 : 0;
        } else {
            dispatch = messageFileName.equals(summaryFileName) ? 1 : 0;
        }
        if (dispatch == 0) {
            result.put("file_name");
        }
        if (message.createdAt != summary.createdAt) {
            result.put("created_at");
        }
        if (message.updatedAt != summary.updatedAt) {
            result.put("updated_at");
        }
        return result;
    }

    /**
     * Returns value unchanged when its UTF-8 form fits in maxBytes; otherwise it keeps only the
     * whole characters that fit. Example: "aé" is 3 bytes, and with maxBytes 2, bytes[2] is a
     * continuation byte, so end backs off to 1 and the result is "a".
     */
    public static String truncateUtf8(int maxBytes, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= maxBytes) {
            return value;
        }
        // bytes[maxBytes] is in range here because the encoded length exceeds maxBytes.
        int end = maxBytes;
        // Step back over UTF-8 continuation bytes so no character is cut in half.
        while (end > 0 && (bytes[end] & 0xC0) == 0x80) {
            end--;
        }
        return new String(bytes, 0, end, StandardCharsets.UTF_8);
    }

    /**
     * The unsynchronized check skips locking after setup, and the recheck under the lock stops
     * concurrent first calls from both running loadOrCreate.
     */
    public static void init(Application app) {
        if (instance != null) {
            return;
        }
        synchronized (ChatDiagnostics.class) {
            if (instance == null) {
                instance = DeviceInfo.loadOrCreate(app);
            }
        }
    }

    /**
     * Reports only presence and UTF-8 byte length, with 0 for null, and never the content, so text
     * and file names stay out of payloads.
     */
    public static JSONObject describeString(String value) throws JSONException {
        return new JSONObject()
                .put("present", value != null)
                .put("utf8_bytes", value != null ? value.getBytes(StandardCharsets.UTF_8).length : 0);
    }

    /**
     * Returns {present:false} for null; otherwise it gives the last mid, seq and update time, plus
     * a nested last_message whose text and file name pass through describeString.
     */
    public static JSONObject describeConversation(Conversation conversation) throws JSONException {
        JSONObject json = new JSONObject();
        if (conversation == null) {
            json.put("present", false);
            return json;
        }
        json.put("present", true);
        json.put("last_mid", conversation.lastMid);
        json.put("last_seq", conversation.lastSeq);
        json.put("updated_at", conversation.updatedAt);
        JSONObject message = new JSONObject();
        MessageSummary summary = conversation.lastMessage;
        if (summary == null) {
            message.put("present", false);
        } else {
            message.put("present", true);
            message.put("mid", summary.mid);
            message.put("conversation_seq", summary.conversationSeq);
            message.put("sender_id", summary.senderId == null ? JSONObject.NULL : summary.senderId);
            message.put("type", summary.type.getWireName());
            message.put("status", Helpers.typeName(summary.status));
            message.put("text", describeString(summary.text));
            message.put("file_name", describeString(summary.fileName));
            message.put("created_at", summary.createdAt);
            message.put("updated_at", summary.updatedAt);
        }
        json.put("last_message", message);
        return json;
    }

    /**
     * Maps an exception to a stable dotted code. For PROTOCOL_ERROR, keywords in the message are
     * checked in order: summary, then continuous or sequence gap, then json or response, else
     * protocol.invalid_data. Any other code becomes sdk. plus its lowercased enum name, e.g.
     * CANCELLED gives sdk.cancelled.
     */
    public static String errorCode(ProtocolException exc) {
        if (exc.code == ErrorCode.PROTOCOL_ERROR) {
            // Locale.ROOT keeps lowercasing independent of the device locale; a null message acts
            // as empty and ends at protocol.invalid_data.
            String lowerCase = exc.getMessage() == null ? "" : exc.getMessage().toLowerCase(Locale.ROOT);
            if (lowerCase.contains("summary")) {
                return "protocol.summary_mismatch";
            }
            if (lowerCase.contains("continuous") || lowerCase.contains("sequence gap")) {
                return "protocol.sequence_gap";
            }
            return (lowerCase.contains("json") || lowerCase.contains("response"))
                    ? "protocol.envelope_invalid"
                    : "protocol.invalid_data";
        }
        return "sdk." + exc.code.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Checks the local timeline against its own conversation and against the server page,
     * producing local_timeline and server_response sections. The local list stops at the first
     * missing piece: no conversation, then no tail message. Only when both exist are last_mid,
     * last_seq and the appendMismatches fields compared. page must be non-null; a null timeline is
     * reported as missing.
     */
    public static JSONObject buildSyncDiagnostics(ConversationSnapshot3 timeline, ConversationRecord2 page) throws JSONException {
        JSONArray mismatches;
        Conversation timelineConversation = timeline == null ? null : timeline.conversation;
        Message2 tail = (timeline == null || timeline.messages.isEmpty())
                ? null
                : timeline.messages.get(timeline.messages.size() - 1);
        Triple settings = page.settings;
        // With a settings triple, its second element is the conversation, otherwise page.type;
        // describePage makes the same choice.
        Conversation pageConversation = settings == null ? page.type : (Conversation) settings.second;

        JSONObject diagnostics = new JSONObject();

        JSONObject localTimeline = new JSONObject();
        localTimeline.put("conversation", describeConversation(timelineConversation));
        localTimeline.put("latest_message", describeMessage(tail));
        mismatches = new JSONArray();
        if (timelineConversation == null) {
            mismatches.put("conversation_missing");
        } else if (tail == null) {
            mismatches.put("timeline_tail_missing");
        } else {
            if (!tail.messageId.equals(timelineConversation.lastMid)) {
                mismatches.put("last_mid");
            }
            if (!tail.conversationSeq.equals(timelineConversation.lastSeq)) {
                mismatches.put("last_seq");
            }
            mismatches = appendMismatches(mismatches, tail, timelineConversation.lastMessage);
        }
        localTimeline.put("mismatched_fields", mismatches);
        diagnostics.put("local_timeline", localTimeline);

        JSONObject srvResp = describePage(page);
        MessageSummary pageLastMessage = pageConversation == null ? null : pageConversation.lastMessage;
        // Also compares the local tail field by field with the server's last-message summary; a
        // missing server summary appears as last_message_missing.
        srvResp.put("local_tail_vs_server_summary_fields", tail == null
                ? new JSONArray().put("timeline_tail_missing")
                : appendMismatches(new JSONArray(), tail, pageLastMessage));
        diagnostics.put("server_response", srvResp);

        return diagnostics;
    }

    /**
     * Uses the same shape as describeConversation's last_message so the two line up; a SYSTEM
     * message shows system.userId as its text.
     */
    public static JSONObject describeMessage(Message2 message) throws JSONException {
        JSONObject json = new JSONObject();
        if (message == null) {
            json.put("present", false);
            return json;
        }
        String displayText;
        if (message.type == MessageType.SYSTEM && message.system != null) {
            displayText = message.system.userId;
        } else {
            displayText = message.text;
        }
        json.put("present", true);
        json.put("mid", message.messageId);
        json.put("conversation_seq", message.conversationSeq);
        json.put("sender_id", message.senderId == null ? JSONObject.NULL : message.senderId);
        json.put("type", message.type.getWireName());
        json.put("status", Helpers.typeName(message.status));
        json.put("text", describeString(displayText));
        json.put("file_name", describeString(message.media == null ? null : message.media.fileName));
        json.put("created_at", message.createdAt);
        json.put("updated_at", message.updatedAt);
        return json;
    }

    /**
     * Returns the URL-decoded value of the first pair whose key matches exactly after the first
     * '?'. It returns null for no query, an empty query or a missing key, and skips pairs without
     * '=' or with an empty key. Example: for /m?conversation_id=a%20b&mid=7, key conversation_id
     * gives "a b".
     */
    public static String getQueryParam(String path, String key) {
        int qIdx = path.indexOf('?');
        if (qIdx < 0 || qIdx == path.length() - 1) {
            return null;
        }
        String[] pairs = path.substring(qIdx + 1).split("&");
        for (String pair : pairs) {
            int eq = pair.indexOf('=');
            if (eq > 0 && key.equals(pair.substring(0, eq))) {
                String raw = pair.substring(eq + 1);
                try {
                    return URLDecoder.decode(raw, "UTF-8");
                } catch (Exception e) {
                    return raw;
                }
            }
        }
        return null;
    }

    /**
     * Builds the full event body and queues it on executor. Any exception while building it,
     * including a null message, operation or stack or a session.target that is not a User, drops
     * the event silently. session.argument is cast to String outside the try.
     */
    public static void reportEvent(String traceId, SessionTask session, String severity, String errorCode,
                                   String message, String operation, String conversationId, String messageId,
                                   String requestTraceId, boolean recovered, JSONObject context, Exception stack) {
        // Reads the volatile field once, so the check and later use see the same record.
        app.chat2.DeviceInfo deviceInfo = instance;
        if (deviceInfo == null) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("event_id", UUID.randomUUID().toString().toLowerCase(Locale.ROOT));
            body.put("user_id", ((User) session.target).userId);
            body.put("username", ((User) session.target).username == null ? JSONObject.NULL : ((User) session.target).username);
            body.put("device_id", deviceInfo.deviceId);
            body.put("platform", "android");
            body.put("severity", severity);
            body.put("error_code", errorCode);
            // Caps are in UTF-8 bytes: 4096 for the message, 32768 for the stack trace and 128 for
            // the operation.
            body.put("message", truncateUtf8(4096, message));
            StringWriter sw = new StringWriter();
            stack.printStackTrace(new PrintWriter(sw));
            body.put("stack_trace", truncateUtf8(32768, sw.toString()));
            body.put("operation", truncateUtf8(128, operation));
            body.put("build_id", deviceInfo.appVersion);
            body.put("conversation_id", conversationId == null ? JSONObject.NULL : conversationId);
            body.put("message_id", messageId == null ? JSONObject.NULL : messageId);
            body.put("trace_id", requestTraceId == null ? JSONObject.NULL : requestTraceId);
            body.put("recovered", recovered);
            body.put("context", context);
        } catch (Exception ignore) {
            return;
        }
        // Dispatch runs off the caller's thread; each call gets a fresh random event id.
        executor.execute(new DispatchTask(traceId, (String) session.argument, body, 11));
    }

    /**
     * Reports only fatal or serious exceptions as classified by severityOf. The context holds the
     * stage, the optional media code and, when a call is given, its id, lowercased state and
     * version. The event message is the exception message, or the code name when it is null; no
     * conversation, message or trace ids are sent.
     */
    public static void reportCallError(String traceId, SessionTask session, String operation,
                                       DirectCall call, boolean recovered, String mediaCode, ProtocolException exc) {
        String severity = severityOf(exc);
        if (!"serious".equals(severity) && !"fatal".equals(severity)) {
            return;
        }
        JSONObject context = new JSONObject();
        try {
            context.put("stage", "call_coordination");
            if (mediaCode != null) {
                context.put("media_error_code", mediaCode);
            }
            if (call != null) {
                context.put("call_id", call.id);
                context.put("call_status", call.state.name().toLowerCase(Locale.ROOT));
                context.put("call_version", call.version);
            }
        } catch (Exception ignore) {
            return;
        }
        reportEvent(traceId, session, severity, errorCode(exc),
                exc.getMessage() == null ? exc.code.name() : exc.getMessage(), operation,
                null, null, null, recovered, context, exc);
    }

    /**
     * Once past the status filter, reports every severity, with request and response details in
     * context. Bodies over 12288 UTF-8 bytes are truncated and flagged, and the original byte
     * count is kept. Conversation and message ids come from the path's query, trying mid before
     * around_mid.
     */
    public static void reportHttpError(String traceId, SessionTask session, String operation,
                                       String method, String path, byte[] requestBody,
                                       int statusCode, String responseBody, String requestTraceId,
                                       ProtocolException exc) {
        ErrorCode code = exc.code;
        // Below HTTP 400, category-4 errors and cancellations are not reported.
        if (statusCode < 400 && (code.category == 4 || code == ErrorCode.CANCELLED)) {
            return;
        }
        JSONObject context = new JSONObject();
        try {
            context.put("method", method);
            context.put("path", path);
            context.put("http_status", statusCode);
            if (requestBody != null) {
                context.put("request_body_bytes", requestBody.length);
                context.put("request_body_truncated", requestBody.length > 12288);
                context.put("request_body", truncateUtf8(12288, new String(requestBody, StandardCharsets.UTF_8)));
            }
            if (responseBody != null) {
                int size = responseBody.getBytes(StandardCharsets.UTF_8).length;
                context.put("response_bytes", size);
                context.put("response_truncated", size > 12288);
                context.put("response", truncateUtf8(12288, responseBody));
            }
            Throwable cause = exc.getCause();
            if (cause != null) {
                // Only the cause's class name is recorded, not its message.
                context.put("cause", cause.getClass().getName());
            }
        } catch (Exception ignore) {
            return;
        }
        String severity = severityOf(exc);
        String errCode = errorCode(exc);
        String errMsg = exc.getMessage() == null ? code.name() : exc.getMessage();
        String convId = getQueryParam(path, "conversation_id");
        String midParam = getQueryParam(path, "mid");
        if (midParam == null) {
            midParam = getQueryParam(path, "around_mid");
        }
        reportEvent(traceId, session, severity, errCode, errMsg, operation, convId, midParam, requestTraceId, false, context, exc);
    }

    /**
     * Describes a server page: the conversation (settings.second if present, else record.type),
     * the last element of members as the tail, and the lowercased sync mode name derived from
     * unreadCount.
     */
    public static JSONObject describePage(ConversationRecord2 record) throws JSONException {
        JSONObject json = new JSONObject();
        Triple settings = record.settings;
        Conversation conversation = settings == null ? record.type : (Conversation) settings.second;
        json.put("conversation", describeConversation(conversation));
        json.put("page_tail_message", describeMessage(record.members.isEmpty() ? null
                : (Message2) record.members.get(record.members.size() - 1)));
        json.put("page_mode", Helpers.syncModeName(record.unreadCount).toLowerCase(Locale.ROOT));
        return json;
    }

    /**
     * Without a settings triple, this delegates to describePage. With one, the triple is read as
     * summary, conversation and latest message, and appendMismatches checks the message against
     * the summary.
     */
    public static JSONObject describeLatestPage(ConversationRecord2 record) throws JSONException {
        Triple snapshot = record.settings;
        if (snapshot == null) {
            return describePage(record);
        }
        JSONObject json = new JSONObject();
        json.put("conversation", describeConversation((Conversation) snapshot.second));
        Message2 pageMessage = (Message2) snapshot.third;
        json.put("latest_page_message", describeMessage(pageMessage));
        json.put("mismatched_fields", appendMismatches(new JSONArray(), pageMessage, (MessageSummary) snapshot.first));
        return json;
    }

    /**
     * Authentication and disabled codes are fatal, protocol and internal errors are serious, and
     * everything else is normal; reportCallError skips normal.
     */
    public static String severityOf(ProtocolException exc) {
        ErrorCode code = exc.code;
        if (code == ErrorCode.AUTH_INVALID || code == ErrorCode.AUTH_FAILED
                || code == ErrorCode.SDK_AUTH_INVALID || code == ErrorCode.SDK_DISABLED
                || code == ErrorCode.USER_DISABLED) {
            return "fatal";
        }
        return (code == ErrorCode.PROTOCOL_ERROR || code == ErrorCode.INTERNAL_ERROR) ? "serious" : "normal";
    }
}

/*
 * Sends one authenticated JSON HTTP request to the SDK server and hands the outcome to a
 * CancellableRequest. run opens the connection and registers it with the tracker. It then writes
 * an optional body, reads up to 4 MiB of response text and gives the status and text to the
 * Fetcher, whose result completes the tracker. Every caught failure becomes a ProtocolException,
 * which is reported to ChatDiagnostics with a per-call trace id and delivered through
 * completeWithError. Once a connection exists, the finally block disconnects it and detaches it
 * from the tracker.
 */
package app.chat2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;

import app.session.SessionTask;

public final class HttpRequestTask implements Runnable {
    public final ChatSdkDispatcher client;
    public final String baseUrl;
    public final SessionTask auth;
    public final String method;
    public final String path;
    public final byte[] body;
    public final String operation;
    public final Fetcher parser;
    public final CancellableRequest tracker;

    public HttpRequestTask(ChatSdkDispatcher client, String baseUrl, SessionTask auth, String method, String path, byte[] body, String operation, Fetcher parser, CancellableRequest tracker) {
        this.client = client;
        this.baseUrl = baseUrl;
        this.auth = auth;
        this.method = method;
        this.path = path;
        this.body = body;
        this.operation = operation;
        this.parser = parser;
        this.tracker = tracker;
    }

    @Override
    public void run() {
        String baseUrl = this.baseUrl;
        SessionTask auth = this.auth;
        String method = this.method;
        String path = this.path;
        byte[] body = this.body;
        String operation = this.operation;
        Fetcher parser = this.parser;
        CancellableRequest tracker = this.tracker;
        ProtocolException sdkFailure = null;
        HttpURLConnection connection = null;
        int status = 0;
        // Response body, kept for diagnostics when closing or parsing fails after it was read
        String text = null;
        // A new random id for each call is sent as X-Client-Trace-ID and passed to every
        // diagnostics report, so a report can be matched to its request.
        String traceId = UUID.randomUUID().toString();
        try {
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            // When attachConnection returns false, nothing is sent and no completion is delivered
            // from here. The finally block still disconnects and detaches the connection.
            if (!CancellableRequest.attachConnection(tracker, connection)) return;
            // Redirects are not followed, so a 3xx status and its body go to the parser unchanged.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            // If either timeout expires, an IOException is thrown, which is reported below as
            // NETWORK_ERROR.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Authorization", "Bearer " + auth.argument);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty("X-Client-Trace-ID", traceId);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Fixed-length streaming declares exactly body.length bytes, so the whole array
                // has to be written in one go.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            status = connection.getResponseCode();
            // For statuses of 400 and above the body comes from the error stream, so error
            // payloads still reach the parser; that stream can be null.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) {
                // With no stream to read, 401 maps to TOKEN_INVALID and any other status, such as
                // a bodiless 500, maps to PROTOCOL_ERROR.
                if (status == 401) {
                    throw new ProtocolException(ErrorCode.TOKEN_INVALID, "SDK server rejected the session token");
                }
                throw new ProtocolException(ErrorCode.PROTOCOL_ERROR, "SDK server returned an empty response");
            }
            try (InputStream input = stream) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int total = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // The limit is checked before each chunk is stored: a total of exactly
                    // 4,194,304 bytes passes, one byte more fails, and text stays null.
                    if (total > 4 * 1024 * 1024) throw new ProtocolException(ErrorCode.PROTOCOL_ERROR, "SDK response exceeds the size limit");
                    bytes.write(buffer, 0, read);
                }
                // The bytes are decoded as UTF-8 only after the stream has been read to its end.
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
            // The parser may throw JSONException, ProtocolException or a runtime exception. By
            // then text is set, so diagnostics receive the body.
            CancellableRequest.complete(tracker, parser.fetch(status, text));
        } catch (ProtocolException exception) {
            // ProtocolExceptions raised above or by the parser keep their own code and message.
            sdkFailure = exception;
            ProtocolException sdkError = sdkFailure;
            ChatDiagnostics.reportHttpError(baseUrl, auth, operation, method, path, body, status, text, traceId, sdkError);
            CancellableRequest.completeWithError(tracker, sdkFailure);
        } catch (IOException exception) {
            // Connection, write and read failures, including timeouts, are wrapped as
            // NETWORK_ERROR with the original exception as cause.
            ProtocolException sdkError = new ProtocolException(ErrorCode.NETWORK_ERROR, operation + " network request failed", exception, 0);
            ChatDiagnostics.reportHttpError(baseUrl, auth, operation, method, path, body, status, text, traceId, sdkError);
            CancellableRequest.completeWithError(tracker, sdkError);
        } catch (JSONException exception) {
            ProtocolException sdkError = new ProtocolException(ErrorCode.PROTOCOL_ERROR, "SDK server returned invalid JSON", exception, 0);
            ChatDiagnostics.reportHttpError(baseUrl, auth, operation, method, path, body, status, text, traceId, sdkError);
            CancellableRequest.completeWithError(tracker, sdkError);
        } catch (RuntimeException exception) {
            // Unexpected runtime exceptions still complete the tracker with an error instead of
            // escaping from run.
            ProtocolException sdkError = new ProtocolException(ErrorCode.PROTOCOL_ERROR, "SDK server response could not be processed", exception, 0);
            ChatDiagnostics.reportHttpError(baseUrl, auth, operation, method, path, body, status, text, traceId, sdkError);
            CancellableRequest.completeWithError(tracker, sdkError);
        } finally {
            if (connection != null) {
                // This also runs after the early return on a failed attach, so the connection is
                // both closed and removed from the tracker.
                connection.disconnect();
                CancellableRequest.detachConnection(tracker, connection);
            }
        }
    }
}

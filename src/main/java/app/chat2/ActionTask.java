/*
 * Runs one of three background jobs, chosen by kind: reporting an internal error for a direct
 * call, uploading a group avatar as a multipart POST, or handing a result to a registered
 * callback. The five Object slots carry different values for each kind, and run() casts them to
 * the types that kind expects, so the values passed in must match those types. The upload
 * publishes its connection on the shared AvatarUploadState and polls that state's cancellation
 * flag between steps.
 */
package app.chat2;

import app.auth.User;
import app.compat.CompatHelper;
import app.session.SessionTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;

public final class ActionTask implements Runnable {
    // Selects the task that run() performs.
    public final int kind;
    /**
     * Slot meanings by kind: 0 uses payload as the CallSession, baseUrl as the call id, and
     * groupId, file and task as strings, the last being the error message; 1 uses them as named; 2
     * uses payload as the ChatClient, baseUrl as the CallbackRegistration, groupId as the
     * PendingRequest, file as the result and task as the failure.
     */
    public final Object payload;
    public final Object baseUrl;
    public final Object groupId;
    public final Object file;
    public final Object task;

    /**
     * Stores every slot as given and lets the caller pick kind, so kinds 0 and 2 can only be built
     * through this constructor.
     */
    public ActionTask(Object payload, Object baseUrl, Object groupId, Object file, Object task, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.baseUrl = baseUrl;
        this.groupId = groupId;
        this.file = file;
        this.task = task;
    }

    /**
     * Typed constructor for the avatar upload that fixes kind to 1.
     */
    public ActionTask(String baseUrl, SessionTask payload, String groupId, File file, AvatarUploadState task) {
        this.kind = 1;
        this.baseUrl = baseUrl;
        this.payload = payload;
        this.groupId = groupId;
        this.file = file;
        this.task = task;
    }

    /**
     * Posts groupId and the file to baseUrl plus /app/sdk/groups/avatar with the session token as
     * a bearer credential. It parses the group from the response envelope and reports it through
     * the request callback held by state. Once state.cancelled is set, no callback is made, even
     * for errors.
     */
    private void uploadGroupAvatar() {
        final String baseUrl = (String) this.baseUrl;
        final SessionTask session = (SessionTask) payload;
        final String groupId = (String) this.groupId;
        final File avatar = (File) file;
        final AvatarUploadState state = (AvatarUploadState) task;
        HttpURLConnection connection = null;
        try {
            final long fileSize = avatar.length();
            // Accepts 1 byte up to 8 MiB (8 * 1024 * 1024 = 8388608 bytes); a missing file or a
            // directory fails isFile(), and the ProtocolException handler below reports it as
            // INVALID_ARGUMENT.
            if (!avatar.isFile() || fileSize < 1 || fileSize > 8 * 1024 * 1024) {
                throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Group avatar image size is invalid");
            }
            // A random UUID with its dashes removed makes it unlikely that the boundary occurs
            // inside the image bytes.
            final String boundary = "----SampleAvatar" + UUID.randomUUID().toString().replace("-", "");
            final byte[] prefix = (
                            "--" + boundary + "\r\n"
                                    + "Content-Disposition: form-data; name=\"group_id\"\r\n\r\n"
                                    + groupId + "\r\n"
                                    + "--" + boundary + "\r\n"
                                    + "Content-Disposition: form-data; name=\"file\"; filename=\"avatar.jpg\"\r\n"
                                    + "Content-Type: image/jpeg\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8);
            // Prefix and suffix are encoded before connecting so that their byte lengths can fix
            // the request length.
            final byte[] suffix = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);


            connection = (HttpURLConnection)
                    new URL(baseUrl + "/app/sdk/groups/avatar").openConnection();
            // The connection is published before the cancellation check so that code holding state
            // can reach it while the upload runs; the finally block clears it again.
            state.connection = connection;
            if (state.cancelled.get()) {
                return;
            }
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(30_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + (String) session.argument);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty(
                    "Content-Type",
                    "multipart/form-data; boundary=" + boundary);
            // Declares the exact body size up front, e.g. prefix.length + 50000 + suffix.length
            // for a 50000-byte file. The body is therefore streamed, and the copy loop must write
            // exactly fileSize file bytes.
            connection.setFixedLengthStreamingMode(prefix.length + fileSize + suffix.length);
            try (OutputStream output = connection.getOutputStream();
                 FileInputStream input = new FileInputStream(avatar)) {
                output.write(prefix);
                final byte[] buffer = new byte[32 * 1024];
                long copied = 0;
                while (true) {
                    final int read = input.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    // Checked once per 32 KiB chunk so that a cancel stops the copy mid-file;
                    // try-with-resources still closes both streams.
                    if (state.cancelled.get()) {
                        return;
                    }
                    copied += read;
                    // A file that grew past its measured size would overrun the declared length,
                    // so the copy aborts at once and the IOException is reported as NETWORK_ERROR.
                    if (copied > fileSize) {
                        throw new IOException("Avatar changed during upload");
                    }
                    output.write(buffer, 0, read);
                }
                // A file that shrank would leave the fixed-length body short, so that case is
                // rejected too.
                if (copied != fileSize) {
                    throw new IOException("Avatar size changed during upload");
                }
                output.write(suffix);
            }
            final int status = connection.getResponseCode();
            // For 4xx and 5xx statuses the body comes from the error stream, which can be null; a
            // null stream on 401 maps to TOKEN_INVALID, and on any other status to PROTOCOL_ERROR.
            final InputStream response = status >= HttpURLConnection.HTTP_BAD_REQUEST
                    ? connection.getErrorStream()
                    : connection.getInputStream();
            if (response == null) {
                throw new ProtocolException(
                        status == HttpURLConnection.HTTP_UNAUTHORIZED
                                ? ErrorCode.TOKEN_INVALID
                                : ErrorCode.PROTOCOL_ERROR,
                        "Group avatar response is empty");
            }
            final String body;
            try (response) {
                body = StreamUtils.readLimitedString(response);
            }
            // A ProtocolException from these steps reaches the callback unchanged, while any other
            // RuntimeException is reported as PROTOCOL_ERROR.
            final Object data = CompatHelper.readEnvelopeData(
                    status,
                    body,
                    "group avatar");
            // Builds the group for this groupId and for the user id taken from the session's
            // target.
            final var group = GroupState.fromJson(
                    groupId, (String) ((User) session.target).userId, data);
            if (!state.cancelled.get()) {
                ((ResultCallback) state.request.target).succeed(group);
            }
        } catch (ProtocolException error) {
            if (!state.cancelled.get()) {
                ((ResultCallback) state.request.target).fail(error);
            }
        } catch (IOException error) {
            if (!state.cancelled.get()) {
                ((ResultCallback) state.request.target).fail(new ProtocolException(
                        ErrorCode.NETWORK_ERROR,
                        "Group avatar upload failed",
                        error,
                        0));
            }
        } catch (RuntimeException error) {
            if (!state.cancelled.get()) {
                ((ResultCallback) state.request.target).fail(new ProtocolException(
                        ErrorCode.PROTOCOL_ERROR,
                        "Group avatar response is invalid",
                        error,
                        0));
            }
        } finally {
            // Runs on every exit, including the cancellation returns, so the connection is
            // released and state no longer points to it.
            if (connection != null) {
                connection.disconnect();
            }
            state.connection = null;
        }
    }

    /**
     * Delivers the stored result or failure only if the registration still matches the client's
     * current generation, is not closed and is active. The check holds client.lock, but the
     * callback runs after the lock is released.
     */
    private void deliverIfActive() {
        final ChatClient client = (ChatClient) payload;
        final CallbackRegistration registration = (CallbackRegistration) baseUrl;
        final PendingRequest request = (PendingRequest) groupId;
        final Object result = file;
        final ProtocolException failure = (ProtocolException) task;
        synchronized (client.lock) {
            if (client.generation != registration.generation || registration.closed || !registration.active) {
                return;
            }
        }
        try {
            registration.callback.deliver(request, result, failure);
        } catch (RuntimeException ignored) {
            // Failures thrown by the callback are ignored.
        }
    }

    @Override
    public void run() {
        switch (kind)
        {
            case 0:
                // Reports only while the session's current call still has the id held in baseUrl
                // and the transport has a session; otherwise the task does nothing.
                final DirectCall call = ((CallSession) payload).currentCall;
                if (call != null && call.id.equals((String) baseUrl)) {
                    final SessionTask session = ((CallSession) payload).transport.getSession();
                    if (session != null) {
                        ChatDiagnostics.reportCallError(
                                ((CallSession) payload).appId,
                                session,
                                (String) groupId,
                                ((CallSession) payload).currentCall,
                                false,
                                (String) file,
                                new ProtocolException(
                                        ErrorCode.INTERNAL_ERROR,
                                        (String) task));
                    }
                }
                break;

            case 1:
                uploadGroupAvatar();
                break;

            case 2:
                deliverIfActive();
                break;
        }
    }
}

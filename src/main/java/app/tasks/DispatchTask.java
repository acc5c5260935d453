/*
 * A Runnable that carries four untyped slots (owner, value, listener, result) and an int kind, and
 * run() casts the slots according to kind to do one job. Kinds 3 to 14 deliver a result, error or
 * event to a listener only if the owning object is still open or current. That check happens under
 * the owner's lock, the callback runs after the lock is released, and any RuntimeException it
 * throws is swallowed. Kind 1 sends a call-creation request, kind 2 loads a directory page, and
 * kind 15 copies a video into the device's Movies/IM album and posts the outcome to the main
 * handler. Callers must fill each slot with the type that kind expects, or run() throws
 * ClassCastException.
 */
package app.tasks;

import app.media.codec.MemberMuteListener;

import app.dispatch.CallResultTask;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import app.auth.ActionCallback;
import app.auth.DeferredUiTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import app.chat2.ResultPair;
import app.chat2.RetryEntry;
import app.chat2.ConversationSnapshot;
import app.chat2.MemberEntry;
import app.chat2.OutgoingMessage;
import app.chat2.GroupState;
import app.chat2.MediaKind;
import app.chat2.Message2;
import app.chat2.GroupProfileSession;
import app.chat2.CallState;
import app.chat2.ErrorCode;
import app.chat2.ProtocolException;
import app.chat2.ChatSdkDispatcher;
import app.chat2.DirectoryPage;
import app.chat2.ResultCallback3;
import app.chat2.ChannelState;
import app.chat2.Subscription;
import app.chat2.ChangeFlags;
import app.chat2.FriendRequestCenter;
import app.chat2.ChatClient;
import app.chat2.ConversationSnapshot3;
import app.chat2.ResultCallback4;
import app.chat2.AdministratorResult;
import app.chat2.StateHolder;
import app.chat2.GroupCreateSession;

import app.ui.FileDownloader;
import app.ui.TypedDelegate;
import app.ui.VideoPlayerCallbacks;

import app.session.SessionTask;

import codec.PairHolder;

import app.chat2.CallSession;

import app.callbacks.LifecycleResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

public final class DispatchTask implements Runnable {
    /**
     * Selects the branch in run(); the switch has no default, so any value outside 1 to 15 makes
     * run() do nothing.
     */
    public final int kind;
    /**
     * For delivery kinds this is the session, center or client whose lock and flags decide whether
     * delivery still happens; for kind 15 it is the Context used for the cache directory and
     * content resolver.
     */
    public final Object owner;
    public final Object value;
    public final Object listener;
    public final Object result;

    /**
     * Stores the references as given, with kind passed last even though it is the first field;
     * nothing is checked until run() casts the slots.
     */
    public DispatchTask(Object owner, Object value, Object listener, Object result, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
        this.listener = listener;
        this.result = result;
    }

    /**
     * Drops the result if the session is no longer open; the lock is held only for that check, so
     * the callback never runs while session.lock is held.
     */
    private void deliverGroupCreateResult() {
        final GroupCreateSession session = (GroupCreateSession) this.owner;
        final ProtocolException error = (ProtocolException) this.value;
        final ChatSdkDispatcher callback = (ChatSdkDispatcher) this.listener;
        final StateHolder state = (StateHolder) this.result;
        synchronized (session.lock) {
            if (!session.open) {
                return;
            }
        }
        try {
            if (error == null) {
                // A null error means success; if the state is also null, requireNonNull throws an
                // NPE that the catch below swallows, so the callback gets neither onResult nor
                // onFailure.
                callback.onResult(Objects.requireNonNull(state, "result"));
            } else {
                callback.onFailure(error);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Same delivery pattern as group creation, but gated on session.state.isVideo rather than an
     * open flag; when that flag is false the profile or error is dropped silently.
     */
    private void deliverGroupProfile() {
        final GroupProfileSession session = (GroupProfileSession) this.owner;
        final ProtocolException error = (ProtocolException) this.value;
        final ResultCallback3 callback = (ResultCallback3) this.listener;
        final GroupState profile = (GroupState) this.result;
        synchronized (session.lock) {
            if (!session.state.isVideo) {
                return;
            }
        }
        try {
            if (error == null) {
                callback.onResult(Objects.requireNonNull(profile, "profile"));
            } else {
                callback.onFailure(error);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Identical gate to deliverGroupProfile on session.state.isVideo, delivering a ResultPair
     * through the same callback type.
     */
    private void deliverPairResult() {
        final GroupProfileSession session = (GroupProfileSession) this.owner;
        final ProtocolException error = (ProtocolException) this.value;
        final ResultCallback3 callback = (ResultCallback3) this.listener;
        final ResultPair pair = (ResultPair) this.result;
        synchronized (session.lock) {
            if (!session.state.isVideo) {
                return;
            }
        }
        try {
            if (error == null) {
                callback.onResult(Objects.requireNonNull(pair, "result"));
            } else {
                callback.onFailure(error);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Same isVideo gate; a successful MemberEntry goes to the mute listener's onResult, a non-null
     * error goes to its onFailure.
     */
    private void deliverMemberResult() {
        final GroupProfileSession session = (GroupProfileSession) this.owner;
        final ProtocolException error = (ProtocolException) this.value;
        final MemberMuteListener callback = (MemberMuteListener) this.listener;
        final MemberEntry member = (MemberEntry) this.result;
        synchronized (session.lock) {
            if (!session.state.isVideo) {
                return;
            }
        }
        try {
            if (error == null) {
                callback.onResult(Objects.requireNonNull(member, "result"));
            } else {
                callback.onFailure(error);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Same isVideo gate and null-error-means-success rule, with the result typed as
     * AdministratorResult.
     */
    private void deliverAdministratorResult() {
        final GroupProfileSession session = (GroupProfileSession) this.owner;
        final ProtocolException error = (ProtocolException) this.value;
        final TypedDelegate callback = (TypedDelegate) this.listener;
        final AdministratorResult administrator = (AdministratorResult) this.result;
        synchronized (session.lock) {
            if (!session.state.isVideo) {
                return;
            }
        }
        try {
            if (error == null) {
                callback.onResult(Objects.requireNonNull(administrator, "result"));
            } else {
                callback.onFailure(error);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Same isVideo gate, delivering a ConversationSnapshot; a null snapshot on success ends in the
     * swallowed NPE.
     */
    private void deliverSnapshotResult() {
        final GroupProfileSession session = (GroupProfileSession) this.owner;
        final ProtocolException error = (ProtocolException) this.value;
        final ResultCallback3 callback = (ResultCallback3) this.listener;
        final ConversationSnapshot snapshot = (ConversationSnapshot) this.result;
        synchronized (session.lock) {
            if (!session.state.isVideo) {
                return;
            }
        }
        try {
            if (error == null) {
                callback.onResult(Objects.requireNonNull(snapshot, "result"));
            } else {
                callback.onFailure(error);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Unlike the isVideo-gated deliveries above, this one is gated on session.closed, so delivery
     * goes ahead unless that flag is true.
     */
    private void deliverRetryResult() {
        final GroupProfileSession session = (GroupProfileSession) this.owner;
        final ProtocolException error = (ProtocolException) this.value;
        final LifecycleResultCallback callback = (LifecycleResultCallback) this.listener;
        final RetryEntry entry = (RetryEntry) this.result;
        synchronized (session.lock) {
            if (session.closed) {
                return;
            }
        }
        try {
            if (error == null) {
                callback.onResult(Objects.requireNonNull(entry, "result"));
            } else {
                callback.onFailure(error);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Drops the event if the client's generation has moved past the one recorded in the
     * subscription, for example subscription generation 3 against client generation 4, or if the
     * subscription is closed.
     */
    private void notifyOutgoingMessage() {
        final ChatClient client = (ChatClient) this.owner;
        final app.chat2.SessionTask subscription = (app.chat2.SessionTask) this.value;
        final ConversationSnapshot3 snapshot = (ConversationSnapshot3) this.listener;
        final OutgoingMessage message = (OutgoingMessage) this.result;
        synchronized (client.lock) {
            if (client.generation != subscription.generation || subscription.closed) {
                return;
            }
        }
        try {
            subscription.sendListener.onOutgoingMessage(snapshot, message);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * One-shot completion shared with completeWithError through flags.pending, which is set under
     * client.lock, so whichever of the two runs first is the only one to reach flags.owner.
     */
    private void completeWithSnapshot() {
        final ChatClient client = (ChatClient) this.owner;
        final ChannelState channel = (ChannelState) this.value;
        final ChangeFlags flags = (ChangeFlags) this.listener;
        final ConversationSnapshot3 snapshot = (ConversationSnapshot3) this.result;
        synchronized (client.lock) {
            if (client.generation != channel.request.serial || channel.cancelled || !channel.sent
                    || flags.dirty || flags.pending) {
                return;
            }
            // Setting pending before the lock is released means a later success or failure task
            // for the same flags sees pending and returns.
            flags.pending = true;
        }
        try {
            flags.owner.onOpened(snapshot);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Mirror of completeWithSnapshot with the same five-part gate; it also sets flags.pending, so
     * an error that arrives after a delivered snapshot is dropped, and the reverse.
     */
    private void completeWithError() {
        final ChatClient client = (ChatClient) this.owner;
        final ChannelState channel = (ChannelState) this.value;
        final ChangeFlags flags = (ChangeFlags) this.listener;
        final ProtocolException error = (ProtocolException) this.result;
        synchronized (client.lock) {
            if (client.generation != channel.request.serial || channel.cancelled || !channel.sent
                    || flags.dirty || flags.pending) {
                return;
            }
            flags.pending = true;
        }
        try {
            flags.owner.onFailure(error);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Same generation and closed checks as notifyOutgoingMessage, plus a ready check, so incoming
     * messages are dropped until the subscription is ready.
     */
    private void notifyMessage() {
        final ChatClient client = (ChatClient) this.owner;
        final app.chat2.SessionTask subscription = (app.chat2.SessionTask) this.value;
        final ConversationSnapshot3 snapshot = (ConversationSnapshot3) this.listener;
        final Message2 message = (Message2) this.result;
        synchronized (client.lock) {
            if (client.generation != subscription.generation || subscription.closed || !subscription.ready) {
                return;
            }
        }
        try {
            subscription.sendListener.onMessage(snapshot, message);
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                final String targetUserId = (String) this.listener;
                final MediaKind media = (MediaKind) this.result;
                final CallSession callSession = (CallSession) this.owner;
                final ActionCallback callback = (ActionCallback) this.value;
                // Refuses only when a call exists and is not ENDED; a null currentCall or an ENDED
                // one lets the new call proceed.
                if (callSession.currentCall != null && callSession.currentCall.state != CallState.ENDED) {
                    callback.onError(new ProtocolException(ErrorCode.CALL_STATE_CONFLICT, "Another call is already in progress"));
                    return;
                }
                // Without a session from the transport the call is refused with NOT_LOGGED_IN
                // before any state is reset.
                final SessionTask readyTask = callSession.transport.getSession();
                if (readyTask == null) {
                    callback.onError(new ProtocolException(ErrorCode.NOT_LOGGED_IN, "Starting a call requires a ready session"));
                    return;
                }
                // The generation returned by reset() is handed to the result listener together
                // with the caller's callback.
                final int generation = callSession.reset();
                // A new random request id is made on every start attempt.
                final String requestId = UUID.randomUUID().toString();
                final String deviceId = callSession.deviceId;
                final CallResultTask resultListener = new CallResultTask(callSession, generation, callback, 6);
                final JSONObject body = new JSONObject();
                try {
                    body.put("device_id", deviceId);
                    body.put("media", media.name().toLowerCase(Locale.US));
                    body.put("request_id", requestId);
                    body.put("target_user_id", targetUserId);
                } catch (JSONException e) {
                    // Encoding failures are rethrown unchecked, so the callback is not told and
                    // the exception leaves run().
                    throw new IllegalStateException("Call request is not JSON encodable", e);
                }
                // Whatever sendCallRequest returns replaces any earlier pendingCancel value on the
                // session.
                callSession.pendingCancel = callSession.callApi.sendCallRequest(callSession.appId, readyTask, "/app/sdk/calls/create", body, "starting call", resultListener);
                return;
            case 2:
                final String userId = (String) this.value;
                final String keyword = (String) this.listener;
                final PairHolder holder = (PairHolder) this.owner;
                // The page stays null when loadDirectoryPage throws, because the exception is
                // swallowed.
                DirectoryPage page = null;
                try {
                    page = holder.loadDirectoryPage(userId, keyword);
                } catch (RuntimeException e) {
                }
                ((ResultCallback4) this.result).onFailure(page);
                return;
            case 3:
                final FriendRequestCenter friendRequestCenter = (FriendRequestCenter) this.owner;
                final ProtocolException error = (ProtocolException) this.value;
                final ResultCallback3 request = (ResultCallback3) this.listener;
                final Object result = this.result;
                // Friend-request results follow the same rule as the other deliveries: nothing is
                // delivered once the center is no longer open, and a null error with a null result
                // delivers nothing.
                synchronized (friendRequestCenter.lock) {
                    if (!friendRequestCenter.open) {
                        return;
                    }
                }
                try {
                    if (error == null) {
                        request.onResult(Objects.requireNonNull(result, "result"));
                    } else {
                        request.onFailure(error);
                    }
                } catch (RuntimeException ignored) {
                }
                return;
            case 4:
                deliverGroupCreateResult();
                return;
            case 5:
                deliverGroupProfile();
                return;
            case 6:
                deliverPairResult();
                return;
            case 7:
                deliverMemberResult();
                return;
            case 8:
                deliverAdministratorResult();
                return;
            case 9:
                deliverSnapshotResult();
                return;
            case 10:
                deliverRetryResult();
                return;
            case 11:
                notifyOutgoingMessage();
                return;
            case 12:
                completeWithSnapshot();
                return;
            case 13:
                completeWithError();
                return;
            case 14:
                notifyMessage();
                return;
            case 15:
                // In kind 15, value holds the source URI string, listener the display name, result
                // the callbacks to notify and owner the Context.
                final String localUri = (String) this.value;
                final Uri sourceUri = android.net.Uri.parse((String) localUri);
                final String scheme = sourceUri.getScheme();
                final Context context = (Context) this.owner;
                // The random name keeps concurrent saves from sharing a cache file.
                File tempFile = new File(context.getCacheDir(), "im-video-" + UUID.randomUUID() + ".mp4");

                File normalizedFile;
                try {
                    boolean prepared;

                    // equalsIgnoreCase(null) is false, so a URI with no scheme, such as a bare
                    // path, falls through to the final else and is not prepared.
                    if ("content".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme)) {
                        InputStream inputStream = "content".equalsIgnoreCase(scheme)
                                ? context.getContentResolver().openInputStream(sourceUri)
                                : new FileInputStream(new File(sourceUri.getPath()));

                        prepared = false;
                        // openInputStream can return null; the temp file is then deleted and the
                        // video counts as not prepared.
                        if (inputStream != null) {
                            try {
                                // A failed copy deletes the partial temp file; the finally below
                                // still closes the source stream, and any thrown exception reaches
                                // the outer catch.
                                if (!FileDownloader.copyToFile(tempFile, inputStream)) {
                                    tempFile.delete();
                                } else {
                                    prepared = true;
                                }
                            } finally {
                                inputStream.close();
                            }
                        } else {
                            tempFile.delete();
                        }
                    } else if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                        // Remote sources are downloaded straight into the temp file, which is
                        // deleted when the download reports failure.
                        prepared = FileDownloader.download(tempFile, (String) localUri);
                        if (!prepared) {
                            tempFile.delete();
                        }
                    } else {
                        prepared = false;
                    }

                    // Even a successful copy or download is rejected unless its first eight bytes
                    // can be read and match the ftyp check; a file shorter than eight bytes is
                    // therefore not MP4.
                    if (prepared) {
                        boolean looksLikeMp4 = false;
                        FileInputStream headerStream = new FileInputStream(tempFile);
                        try {
                            byte[] header = new byte[8];
                            // MP4 files carry the "ftyp" box type at byte offset 4
                            if (headerStream.read(header) == header.length) {
                                looksLikeMp4 = header[4] == 'f'
                                        && header[5] == 't'
                                        && header[6] == 'y'
                                        && header[7] == 'p';
                            }
                        } finally {
                            headerStream.close();
                        }

                        // A file that fails the header check is deleted here, so only a checked
                        // MP4 goes on to be saved.
                        if (!looksLikeMp4) {
                            prepared = false;
                            tempFile.delete();
                        }
                    }

                    normalizedFile = prepared ? tempFile : null;
                } catch (Exception ignored) {
                    // Any exception while preparing, including a missing local file, deletes the
                    // temp file and leaves nothing to save.
                    tempFile.delete();
                    normalizedFile = null;
                }

                // Stays false unless one of the two save paths finishes completely; this is the
                // value reported to the UI.
                boolean saved = false;
                if (normalizedFile != null) {
                    // Eight hex characters from a random UUID with the dashes removed, added so
                    // that repeated saves of the same name rarely collide.
                    String uniqueId = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
                    String displayName = ((String) this.listener).trim();
                    // Keeps only the last path segment across both separators; a name ending in a
                    // separator keeps the whole string.
                    int slashIndex = Math.max(displayName.lastIndexOf('/'), displayName.lastIndexOf('\\'));
                    if (slashIndex >= 0 && slashIndex + 1 < displayName.length()) {
                        displayName = displayName.substring(slashIndex + 1);
                    }
                    int extensionIndex = displayName.lastIndexOf('.');
                    // Requiring the dot past index 0 keeps names like ".mov" whole, and these then
                    // become "_mov" in the loop below.
                    if (extensionIndex > 0) {
                        displayName = displayName.substring(0, extensionIndex);
                    }
                    StringBuilder safeName = new StringBuilder();
                    // Letters, digits, underscores and hyphens are kept, dots and spaces become
                    // underscores, everything else is dropped, and output stops at 40 characters;
                    // for example "clips/My Trip.final.mov" becomes "My_Trip_final".
                    for (int i = 0; i < displayName.length() && safeName.length() < 40; i++) {
                        char current = displayName.charAt(i);
                        if (Character.isLetterOrDigit(current) || current == '_' || current == '-') {
                            safeName.append(current);
                        } else if (current == '.' || current == ' ') {
                            safeName.append('_');
                        }
                    }
                    // A name with nothing usable, such as "!!!", falls back to "video".
                    if (safeName.length() == 0) {
                        safeName.append("video");
                    }
                    // For the example above this gives IM_My_Trip_final_ followed by the
                    // eight-character id and .mp4.
                    final String fileName = "IM_" + safeName + "_" + uniqueId + ".mp4";

                    // From Android Q on, the video goes into MediaStore under Movies/IM; older
                    // versions write into the public Movies directory and ask the media scanner to
                    // index it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ContentResolver resolver = context.getContentResolver();
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
                        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                        values.put(MediaStore.Video.Media.RELATIVE_PATH,
                                Environment.DIRECTORY_MOVIES + "/IM");
                        // IS_PENDING set to 1 keeps the new entry hidden from other apps until the
                        // bytes are written and the flag is cleared below.
                        values.put(MediaStore.Video.Media.IS_PENDING, Integer.valueOf(1));
                        Uri outputUri = null;
                        try {
                            outputUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                            if (outputUri != null) {
                                FileInputStream inputStream = new FileInputStream(normalizedFile);
                                try {
                                    OutputStream outputStream = resolver.openOutputStream(outputUri, "w");
                                    // A null stream is turned into an exception so it follows the
                                    // same cleanup path as a write failure.
                                    if (outputStream == null) {
                                        throw new IllegalStateException(
                                                "MediaStore output unavailable");
                                    }
                                    try {
                                        byte[] buffer = new byte[16 * 1024];
                                        int count;
                                        while ((count = inputStream.read(buffer)) != -1) {
                                            outputStream.write(buffer, 0, count);
                                        }
                                        outputStream.flush();
                                    } finally {
                                        outputStream.close();
                                    }
                                } finally {
                                    inputStream.close();
                                }
                                ContentValues publishedValues = new ContentValues();
                                publishedValues.put(MediaStore.Video.Media.IS_PENDING,
                                        Integer.valueOf(0));
                                int changed = resolver.update(outputUri,
                                        publishedValues, null, null);
                                // Publishing must change exactly one row; any other count is
                                // treated as a failure, and the inserted row is removed below.
                                if (changed != 1) {
                                    throw new IllegalStateException(
                                            "Unable to publish saved video");
                                }
                                saved = true;
                            }
                        } catch (Exception ignored) {
                        }
                        // Any failure after the insert deletes the pending row, so no empty or
                        // half-written entry is left in MediaStore.
                        if (!saved && outputUri != null) {
                            resolver.delete(outputUri, null, null);
                        }
                    } else {
                        File moviesDirectory = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_MOVIES);
                        File album = new File(moviesDirectory, "IM");
                        // If the album directory neither exists nor can be created, nothing is
                        // written and saved stays false.
                        if (album.isDirectory() || album.mkdirs()) {
                            File outputFile = new File(album, fileName);
                            // On a name clash, numbered suffixes are tried before the extension
                            // until a free name is found, for example IM_x_ab12cd34-2.mp4, then
                            // -3.
                            if (outputFile.exists()) {
                                int extensionStart = fileName.lastIndexOf('.');
                                String baseName = extensionStart < 0
                                        ? fileName : fileName.substring(0, extensionStart);
                                String extension = extensionStart < 0
                                        ? "" : fileName.substring(extensionStart);
                                int suffix = 2;
                                while (outputFile.exists()) {
                                    outputFile = new File(album,
                                            baseName + "-" + suffix + extension);
                                    suffix++;
                                }
                            }
                            try {
                                FileInputStream inputStream = new FileInputStream(normalizedFile);
                                try {
                                    FileOutputStream outputStream = new FileOutputStream(outputFile, false);
                                    try {
                                        byte[] buffer = new byte[16 * 1024];
                                        int count;
                                        while ((count = inputStream.read(buffer)) != -1) {
                                            outputStream.write(buffer, 0, count);
                                        }
                                        outputStream.flush();
                                        // The path is handed to the media scanner right after the
                                        // flush, so the gallery can index the new file.
                                        MediaScannerConnection.scanFile(context,
                                                new String[]{outputFile.getAbsolutePath()},
                                                new String[]{"video/mp4"}, null);
                                    } finally {
                                        outputStream.close();
                                    }
                                } finally {
                                    inputStream.close();
                                }
                                saved = true;
                            } catch (Exception ignored) {
                            }
                            // A failed copy deletes whatever partial output file was created.
                            if (!saved) {
                                outputFile.delete();
                            }
                        }
                    }
                }
                // The cache copy is removed whether or not the save succeeded.
                if (normalizedFile != null) {
                    normalizedFile.delete();
                }
                final boolean finalSaved = saved;
                // The outcome is posted through the main handler, so the callbacks run on that
                // handler's thread rather than on the one running this task.
                FileDownloader.mainHandler.post(new DeferredUiTask(4, (VideoPlayerCallbacks) this.result, finalSaved));
                return;
        }
    }
}

/*
 * Runs one of 25 deferred actions, chosen by the integer kind, against a target object with a
 * payload object, so that callers can post a single Runnable type to threads, handlers and views.
 * Each branch casts target and payload to the types that kind expects, so whoever builds the task
 * must pair them correctly or run() throws ClassCastException. Some branches chain further work:
 * kind 9 loads a bitmap and hands it to a new kind-10 task on the UI thread, and kind 11 downloads
 * an image and reports through a DeferredUiTask. Other kinds forward to callbacks, connection
 * managers, the shared AudioPlayer, call and share screens, or camera binding.
 */
package app.chat2;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.VibrationEffect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.melnobex.sdk.R;
import com.melnobex.sdk.ui.PopoCallActivity;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import app.ui.DelegatingListener;
import app.ui.ImagePreviewDialog;
import app.ui.QrScanFragment;
import app.ui.ResultCallback;
import app.ui.ShareFragment;
import app.ui.ShareHelper2;

/**
 * Holds only final fields, so one task reads the same kind, target and payload each time it runs.
 */
@SuppressWarnings("unchecked")
public final class DispatchTask3 implements Runnable {

    /**
     * Selects the branch in run(); values 0 to 24 are handled, and any other value makes run() do
     * nothing.
     */
    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * Arguments come in the order target, kind, payload, which differs from the field order;
     * swapping target and payload compiles but fails when the casts run.
     */
    public DispatchTask3(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // Kinds 0 and 1 share one gate on the sender: kind 0 delivers a result, kind 1
                // (flushPending) a failure, each only while the sender is still active.
                MessageRecord sink = (MessageRecord) target;
                GroupInviteQr value = (GroupInviteQr) payload;
                boolean delivered;
                // The active flag is read under the sender's monitor, but deactivate() and the
                // listener call happen after the lock is released.
                synchronized (sink.sender) {
                    delivered = sink.sender.active;
                }
                if (delivered) {
                    // The sender is deactivated before the listener is called, so a listener that
                    // throws still leaves it inactive.
                    sink.sender.deactivate();
                    try {
                        sink.attachments.onResult(value);
                    } catch (RuntimeException ignored) {
                        // Listener exceptions are ignored.
                    }
                }
            }
            break;
            case 1:
                flushPending();
                break;
            case 2:
                ((ResponseCallback) target).onFailure((ProtocolException) payload);
                break;
            case 3:
                ((ResponseCallback) target).onOpened((ConversationSnapshot3) payload);
                break;
            case 4:
                ((ConversationCallback) target).onError((ProtocolException) payload);
                break;
            case 5:
                finishCallback();
                break;
            case 6:
                ((SyncManager) target).runSync((SyncRequest) payload);
                break;
            case 7: {
                WebSocketManager manager = (WebSocketManager) target;
                // The null second argument means the network error is built with no underlying
                // cause, only the timeout message.
                ProtocolException error = WebSocketManager.networkError(
                        "WebSocket connection timed out before connection.ready", null);
                // The payload is the connection state that timed out; the failure is reported with
                // the fixed flags and a 3000 ms value passed to failConnection.
                manager.failConnection((ConnectionState) payload, error, true, true, 3000L);
            }
            break;
            case 8:
                releaseSession();
                break;
            case 9: {
                app.ui.BaseAvatarCropActivity activity = (app.ui.BaseAvatarCropActivity) target;
                Uri uri = (Uri) payload;
                Bitmap bitmap;
                try {
                    // Decoding may run out of memory for large images, so OutOfMemoryError is
                    // caught alongside IOException instead of ending the thread.
                    bitmap = app.ui.ViewUtils.loadOrientedBitmap(activity.getApplicationContext(), uri);
                } catch (IOException | OutOfMemoryError ex) {
                    // On a load failure the activity is told through a DelayedAction3 with code 1,
                    // and the break skips posting the kind-10 task.
                    activity.runOnUiThread(new app.ui.DelayedAction3(activity, 1));
                    break;
                }
                // The decoded bitmap is wrapped in a new kind-10 task so that the crop view is
                // touched only on the UI thread.
                activity.runOnUiThread(new DispatchTask3(activity, 10, bitmap));
            }
            break;
            case 10: {
                app.ui.BaseAvatarCropActivity activity = (app.ui.BaseAvatarCropActivity) target;
                Bitmap bitmap = (Bitmap) payload;
                // If the activity is no longer alive the bitmap has no view to go to, so it is
                // recycled at once to free its pixel memory.
                if (!activity.isAlive()) {
                    bitmap.recycle();
                } else {
                    activity.cropView.setImage(bitmap);
                    activity.loadingView.setVisibility(View.GONE);
                    // Controls stay disabled while loading and are re-enabled only once an image
                    // is actually in the crop view.
                    activity.setControlsEnabled(true);
                }
            }
            break;
            case 11: {
                app.ui.AvatarEditorActivity activity = (app.ui.AvatarEditorActivity) target;
                // The payload is a URL string; any scheme other than http or https skips the
                // download and leaves saved false.
                String value = (String) payload;
                boolean saved = false;
                android.content.ContentResolver resolver = activity.getContentResolver();
                Uri imageUri = null;
                HttpURLConnection connection = null;
                try {
                    URL endpoint = new URL(value);
                    String scheme = endpoint.getProtocol();
                    if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                        connection = (HttpURLConnection) endpoint.openConnection();
                        connection.setConnectTimeout(8000);
                        connection.setReadTimeout(12000);
                        // Redirects are not followed, so a 3xx reply fails the 2xx check below and
                        // nothing is saved.
                        connection.setInstanceFollowRedirects(false);
                        connection.setRequestProperty("Accept", "image/*");
                        int code = connection.getResponseCode();
                        String contentType = connection.getContentType();
                        // Images larger than 20 MiB are rejected.
                        if (code >= 200 && code < 300 && contentType != null
                                && contentType.toLowerCase(Locale.US).startsWith("image/")
                                && connection.getContentLength() <= 20971520) {
                            // A header such as "image/png; charset=x" splits at the first
                            // semicolon, giving mime "image/png" for the file extension and the
                            // MIME_TYPE column.
                            String mime = contentType.split(";", 2)[0].trim().toLowerCase(Locale.US);
                            android.content.ContentValues values = new android.content.ContentValues();
                            values.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME,
                                    "avatar-" + System.currentTimeMillis()
                                            + app.ui.AvatarEditorActivity.extensionFor(mime));
                            values.put(android.provider.MediaStore.Images.Media.MIME_TYPE, mime);
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                                // From Android Q onward the file goes under Pictures in a folder
                                // named after the app's label, and it is marked pending so other
                                // apps do not see it half written.
                                values.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH,
                                        android.os.Environment.DIRECTORY_PICTURES
                                                + java.io.File.separator
                                                + activity.getApplicationInfo()
                                                .loadLabel(activity.getPackageManager()));
                                values.put(android.provider.MediaStore.Images.Media.IS_PENDING, 1);
                            }
                            // insert() can return null, in which case nothing is written and saved
                            // stays false.
                            imageUri = resolver.insert(android.provider.MediaStore.Images.Media
                                    .EXTERNAL_CONTENT_URI, values);
                            if (imageUri != null) {
                                try (java.io.InputStream input = connection.getInputStream();
                                     java.io.OutputStream output = resolver.openOutputStream(imageUri)) {
                                    if (output == null) {
                                        throw new java.io.IOException();
                                    }
                                    byte[] buffer = new byte[8192];
                                    long total = 0;
                                    int count;
                                    while ((count = input.read(buffer)) >= 0) {
                                        total += count;
                                        // Example: with 8192-byte reads, the running total passes
                                        // 20971520 on the 2561st full read, and the IOException
                                        // aborts the copy before that chunk is written, then the
                                        // row is deleted.
                                        if (total > 20971520) {
                                            throw new java.io.IOException();
                                        }
                                        output.write(buffer, 0, count);
                                    }
                                }
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                                    android.content.ContentValues publish = new android.content.ContentValues();
                                    publish.put(android.provider.MediaStore.Images.Media.IS_PENDING, 0);
                                    // Clearing IS_PENDING publishes the finished image; this runs
                                    // only after both streams have closed without error.
                                    resolver.update(imageUri, publish, null, null);
                                }
                                saved = true;
                            }
                        }
                    }
                } catch (IOException | SecurityException ignored) {
                    if (imageUri != null) {
                        resolver.delete(imageUri, null, null);
                    }
                } catch (RuntimeException | Error ex) {
                    if (imageUri != null) {
                        resolver.delete(imageUri, null, null);
                    }
                    throw ex;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                final boolean result = saved;
                // The outcome is always reported on the UI thread, whether the download succeeded,
                // was rejected or failed.
                activity.runOnUiThread(new app.auth.DeferredUiTask(2, activity, result));
            }
            break;
            case 12: {
                // Kind 12 updates the shared AudioPlayer singleton to match a call's state:
                // ringtone, vibration, end tone and the tracked call id in currentSource.
                app.ui.AudioPlayer player = app.ui.AudioPlayer.INSTANCE;
                Context context = (Context) target;

                DirectCall call = (DirectCall) payload;
                if (call.state == CallState.ENDED) {
                    // Only the tracked call clears the tracking state and may play the end tone.
                    boolean isMatch = call.id.equals(player.currentSource);

                    boolean isConversationHangup = false;
                    if (isMatch) {
                        // vibrating is set once the tracked call has left RINGING; only then is
                        // the end reason checked, and "local_hangup" or "session_ended" suppress
                        // the end tone.
                        if (player.vibrating) {
                            String reason = call.endReason;
                            isConversationHangup = "local_hangup".equals(reason)
                                    || "session_ended".equals(reason);
                        }
                    }

                    // Playback and ring vibration are stopped for every ENDED event, matched or
                    // not, before the tracked state is cleared.
                    player.playing = false;
                    if (player.mediaPlayer != null) {
                        player.stopPlayer();
                        player.abandonFocus();
                    }
                    player.ringing = false;
                    if (player.vibrator != null) player.vibrator.cancel();

                    if (isMatch) {
                        player.currentSource = null;
                        player.currentTarget = null;
                        player.vibrating = false;
                        if (!isConversationHangup) {
                            player.playRawResource(context, R.raw.call_end, false);
                        }
                    }
                } else {
                    // Reset state on new call
                    if (!call.id.equals(player.currentSource)) {
                        player.ringing = false;
                        if (player.vibrator != null) player.vibrator.cancel();
                        player.currentSource = call.id;
                        player.currentTarget = null;
                        player.vibrating = false;
                    }

                    // Example: the last state was RINGING and the new one is ACTIVE, so treacled
                    // is true and one short vibration plays below; RINGING to RINGING, or RINGING
                    // to ENDED, leaves it false.
                    boolean treacled = player.currentTarget == CallState.RINGING
                            && call.state != CallState.RINGING
                            && call.state != CallState.ENDED;
                    // The new state is stored so the next event can compare against it.
                    player.currentTarget = call.state;

                    if (call.state != CallState.RINGING) {
                        player.vibrating = true;
                    }

                    if (call.state == CallState.RINGING) {
                        // Start the ringtone unless it is already playing
                        boolean playerRunning = false;
                        // isPlaying() can throw IllegalStateException for a player in a bad state;
                        // that case counts as not running, so the ringtone is restarted.
                        if (player.playing) {
                            try {
                                playerRunning = (player.mediaPlayer != null
                                        && player.mediaPlayer.isPlaying());
                            } catch (final IllegalStateException ignored) {
                            }
                        }
                        if (!playerRunning) {
                            // The true flag is passed for the ringtone, while the end tone above
                            // passes false.
                            player.playRawResource(context, R.raw.call_ringtone, true);
                            try {
                                player.playing = player.mediaPlayer != null
                                        && player.mediaPlayer.isPlaying();
                            } catch (final IllegalStateException ignored) {
                                player.playing = false;
                            }
                        }

                        // Only the callee vibrates while ringing; the caller hears the ringtone
                        // without vibration, and any ring vibration left from before is cancelled.
                        if (call.selfRole == CallRole.CALLEE) {
                            if (!player.ringing) {
                                android.os.Vibrator vib = player.getVibrator(context);
                                if (vib != null && vib.hasVibrator()) {
                                    player.ringing = true;
                                    long[] pattern = app.ui.AudioPlayer.RING_VIBRATION_PATTERN;
                                    android.os.Vibrator v2 = player.getVibrator(context);
                                    if (v2 != null && v2.hasVibrator()) {
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                            // A repeat index of 0 loops the waveform from its
                                            // start until cancel() is called.
                                            v2.vibrate(VibrationEffect.createWaveform(pattern, 0));
                                        } else {
                                            v2.vibrate(pattern, 0);
                                        }
                                    }
                                }
                            }
                        } else if (player.ringing) {
                            player.ringing = false;
                            if (player.vibrator != null) player.vibrator.cancel();
                        }
                    } else {
                        // STOP ringtone
                        player.playing = false;
                        if (player.mediaPlayer != null) {
                            player.stopPlayer();
                            player.abandonFocus();
                        }

                        if (player.ringing) {
                            player.ringing = false;
                            if (player.vibrator != null) player.vibrator.cancel();
                        }

                        if (treacled) {
                            long[] pattern = app.ui.AudioPlayer.SHORT_VIBRATION_PATTERN;
                            android.os.Vibrator v2 = player.getVibrator(context);
                            if (v2 != null && v2.hasVibrator()) {
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                    // A repeat index of -1 plays the short pattern once, marking
                                    // the step out of RINGING.
                                    v2.vibrate(VibrationEffect.createWaveform(pattern, -1));
                                } else {
                                    v2.vibrate(pattern, -1);
                                }
                            }
                        }
                    }
                }
            }
            break;
            case 13: {
                app.ui.ConversationAdapter adapter = (app.ui.ConversationAdapter) target;
                // Each listed conversation is compared by id between the payload map and the
                // adapter's idMap, and only rows whose values differ are rebound.
                java.util.List<Conversation> items = adapter.getCurrentList();
                for (int i = 0; i < items.size(); i++) {
                    String key = items.get(i).conversationId;
                    // Objects.equals treats two nulls as equal, so a conversation missing from
                    // both maps is not refreshed.
                    if (!java.util.Objects.equals(((java.util.HashMap<String, ?>) payload).get(key),
                            adapter.idMap.get(key))) {
                        adapter.notifyItemChanged(i);
                    }
                }
            }
            break;

            case 14: {
                app.ui.CacheSizeTask surface =
                        (app.ui.CacheSizeTask) target;
                long stamp = 0L;
                try {
                    // A negative value or a RuntimeException from compute() yields 0. The result
                    // is always posted to the main looper.
                    stamp = Math.max(0L, surface.compute());
                } catch (RuntimeException ignored) {
                }
                // The result goes to the payload callback adapter through a DelayedTask with code
                // 2.
                new android.os.Handler(android.os.Looper.getMainLooper()).post(
                        new app.auth.DelayedTask(
                                ((app.media.codec.CallbackAdapter) payload), stamp, 2));
            }
            break;
            case 15: {
                ArrayList<app.ui.BitmapTarget> targets = (ArrayList<app.ui.BitmapTarget>) target;
                Bitmap bitmap = (Bitmap) payload;
                // Each target in the list receives the same bitmap, in list order.
                for (app.ui.BitmapTarget item : targets) {
                    app.ui.BitmapTarget.deliver(item, bitmap);
                }
            }
            break;
            case 16: {
                PopoCallActivity activity = (PopoCallActivity) target;
                DirectCall value = (DirectCall) payload;
                DirectCall previous = activity.callInfo;
                // Whether video was already active is taken from the previous call info before it
                // is replaced, so the timeout logic below can detect entering that state.
                boolean wasRtcSetup = previous != null
                        && app.ui.ViewUtils.isActiveVideo(previous.mediaKind, previous.state);
                boolean callChanged = activity.callInfo == null
                        || !activity.callInfo.id.equals(value.id);
                // A null previous call or a different call id counts as a change; further updates
                // to the same call keep mute, camera and speaker choices.
                if (callChanged) {
                    // Reset the per-call state when a different call takes the screen.
                    activity.micMuted = false;
                    activity.cameraMuted = false;
                    activity.frontCamera = true;
                    // The speaker starts on for video calls and off for others.
                    activity.speakerOn = value.mediaKind == MediaKind.VIDEO;
                    activity.connectFailed = false;
                    activity.previewStarted = false;
                    activity.renderedRemote = false;
                    activity.pendingNotice = null;
                    activity.statusOverride = null;
                    activity.callViews.setControlsVisible(true, false);
                }
                activity.callInfo = value;
                // An ended call drops any status override so the views show the ended state.
                if (value.state == CallState.ENDED) {
                    activity.statusOverride = null;
                }
                activity.updateCallViews(value);
                boolean isRtcSetup = app.ui.ViewUtils.isActiveVideo(value.mediaKind, value.state);
                android.os.Handler handler = activity.mainHandler;
                Runnable tt = activity.ringTimeoutTask;
                // Example: a video call that becomes active restarts the 8-second ring timeout,
                // but a later update in the same state does not restart it again.
                if (isRtcSetup && (callChanged || !wasRtcSetup)) {
                    // Restart the timeout each time a call enters this state.
                    activity.callViews.setControlsVisible(true, false);
                    handler.removeCallbacks(tt);
                    handler.postDelayed(tt, 8_000L);
                } else if (!isRtcSetup) {
                    // Leaving the active-video state cancels the pending timeout.
                    handler.removeCallbacks(tt);
                    activity.callViews.setControlsVisible(true, false);
                }

                // pendingEnd makes the caller-side permission request run only once while the call
                // rings.
                if (value.state == CallState.RINGING
                        && value.selfRole == CallRole.CALLER && !activity.pendingEnd) {
                    activity.pendingEnd = true;
                    activity.requestCallPermissions(false);
                }

                activity.startLocalPreviewIfReady();

                // The room is entered for both CONNECTING and ACTIVE states, so enterRoom() can be
                // called on more than one update.
                if (value.state == CallState.CONNECTING
                        || value.state == CallState.ACTIVE) {
                    activity.enterRoom();
                }

                if (value.state == CallState.ENDED) {
                    // After release, a CallActivityTask with code 1 for this call id is posted on
                    // the call views 1100 ms later.
                    activity.releaseCall();
                    activity.callViews.postDelayed(
                            new app.ui.CallActivityTask(activity, value.id, 1),
                            1100L);
                }
            }
            break;
            case 17: {
                PopoCallActivity activity = (PopoCallActivity) target;
                ProgressCallback join =
                        (ProgressCallback) payload;
                // The join's callback field holds the room id; join parameters are kept only if
                // they match the shown call and the room has not been entered yet.
                String roomId = (String) join.callback;
                if (activity.callInfo != null
                        && activity.callInfo.id.equals(roomId)
                        && !activity.roomEntered) {
                    activity.joinParams = join;
                    activity.requestCallPermissions(false);
                }
            }
            break;
            case 18: {
                app.ui.ConversationHolder holder = (app.ui.ConversationHolder) target;
                RecyclerView m = (RecyclerView) payload;
                // The scroll-idle handler runs only if the fragment still shows the same
                // RecyclerView that posted this task.
                if (holder.fragment.messageList == m) {
                    app.ui.ConversationFragment.onSmoothScrollIdle(holder.fragment);
                }
            }
            break;
            case 19: {
                java.util.ArrayList<app.ui.SessionListener> listeners =
                        (java.util.ArrayList<app.ui.SessionListener>) target;
                app.ui.DownloadState snapshot = (app.ui.DownloadState) payload;
                // Every listener receives the same snapshot object.
                for (app.ui.SessionListener l : listeners) l.onSession(snapshot);
            }
            break;
            case 20: {
                app.ui.ForwardFragment fragment = (app.ui.ForwardFragment) target;
                Message2 message = (Message2) payload;
                ForwardSession session = fragment.session;
                // Without a forward session nothing is opened; each attachment type below also
                // needs its media (or contact) present.
                if (session == null) {
                    break;
                }
                MediaAttachment media = message.media;
                if (message.type == MessageType.IMAGE && media != null) {
                    ImagePreviewDialog.newInstance(media.url)
                            .show(fragment.getParentFragmentManager(), "popo-image-preview");
                } else if (message.type == MessageType.VIDEO && media != null) {
                    String title = media.fileName == null || media.fileName.isEmpty()
                            ? fragment.getString(R.string.popo_video_preview_title)
                            : media.fileName;
                    app.ui.ViewUtils.openVideoPlayer(fragment.requireContext(), media.url, title);
                } else if (message.type == MessageType.FILE && media != null) {
                    // An attachment limit of -1 or 0 blocks file attachments, shows a toast and
                    // opens nothing.
                    if (fragment.attachmentLimit == -1
                            || fragment.attachmentLimit == 0) {
                        android.widget.Toast.makeText(fragment.requireContext(),
                                R.string.chat_attachments_disabled_message,
                                android.widget.Toast.LENGTH_SHORT).show();
                        break;
                    }
                    String name = media.fileName == null || media.fileName.isEmpty()
                            ? fragment.getString(R.string.popo_file_default_name) : media.fileName;
                    // A missing size is passed as 0.
                    long size = media.size == null ? 0L : media.size;
                    app.ui.ViewUtils.openFileAttachment(fragment, media.url, name, media.mimeType, size,
                            session.messageId);
                } else if (message.type == MessageType.CONTACT && message.contact != null) {
                    // The group id is passed only when the session's conversation has type 2;
                    // otherwise null.
                    String groupId = session.conversation != null
                            && session.conversation.type == 2
                            ? session.conversation.targetId : null;
                    app.ui.ViewUtils.openProfilePage(fragment, message.contact.serverUrl, groupId,
                            message.conversationId);
                }
            }
            break;
            case 21: {
                app.ui.FriendPickerFragment fragment = (app.ui.FriendPickerFragment) target;
                app.ui.ProfileSnapshot profile = (app.ui.ProfileSnapshot) payload;
                app.ui.ViewUtils.openProfilePage(fragment, profile.userId, fragment.groupId,
                        fragment.conversationId);
            }
            break;
            case 22:
                bindCamera();
                break;
            case 23:
                shareContent();
                break;
            case 24:
                ((app.auth.HostApiClient) target).handlePermissionResult((RecallEvent) payload, 0);
                break;
        }
    }

    /**
     * Kind 1: reports the payload error to the record's attachments listener, gated on the sender
     * the same way as kind 0.
     */
    private void flushPending() {
        ProtocolException error = (ProtocolException) payload;
        MessageRecord sink = (MessageRecord) target;
        boolean delivered;
        synchronized (sink.sender) {
            delivered = sink.sender.active;
        }
        if (delivered) {
            sink.sender.deactivate();
            try {
                sink.attachments.onFailure(error);
            } catch (RuntimeException ignored) {
                // Listener exceptions are ignored.
            }
        }
    }

    /**
     * Kind 5: calls the listener's onError(null) only while the share session is open; the open
     * flag is read under session.lock, but the callback runs outside it.
     */
    private void finishCallback() {
        ShareSession session = (ShareSession) target;
        ConversationCallback listener = (ConversationCallback) payload;
        synchronized (session.lock) {
            if (!session.open) {
                return;
            }
        }
        listener.onError(null);
    }

    /**
     * Kind 8: reconnects through the manager, but only if this retry handle is still current and
     * nothing else has taken over in the meantime.
     */
    private void releaseSession() {
        WebSocketManager manager = (WebSocketManager) target;
        RetryHandle handle = (RetryHandle) payload;
        SocketRequest obsolete = null;
        synchronized (manager.lock) {
            // Every check runs under manager.lock so the handle, pending client and current
            // connection are compared as one consistent snapshot.
            if (manager.retryHandle != handle
                    || handle.b
                    || manager.pendingClient != handle.a
                    || manager.current != null) {
                return;
            }
            obsolete = handle.a;
            // A request from an older generation is dropped, leaving the retry handle in place.
            if (obsolete.generation != manager.generation) {
                return;
            }
            // The retry handle is cleared before connecting so that a second run of the same task
            // fails the first check.
            manager.retryHandle = null;
            handle.c = null;
        }
        // The client reconnects after the lock is released.
        manager.connect(obsolete, false);
    }

    /**
     * Kind 22: binds a back-camera preview and QR analysis to the fragment's lifecycle once the
     * camera provider future has completed.
     */
    private void bindCamera() {
        QrScanFragment fragment = (QrScanFragment) target;
        com.google.common.util.concurrent.ListenableFuture<androidx.camera.lifecycle.ProcessCameraProvider> result =
                (com.google.common.util.concurrent.ListenableFuture<androidx.camera.lifecycle.ProcessCameraProvider>) payload;
        // Binding is skipped if the fragment cannot start the camera or its preview view or
        // executor is missing.
        if (!fragment.canStartCamera() || fragment.previewView == null
                || fragment.cameraExecutor == null) {
            return;
        }
        try {
            // get() blocks until the provider future is done and throws if it failed, which falls
            // into the catch below.
            fragment.cameraProvider = (androidx.camera.lifecycle.ProcessCameraProvider) result.get();
            androidx.camera.core.Preview preview = new androidx.camera.core.Preview.Builder().build();
            preview.setSurfaceProvider(fragment.previewView.getSurfaceProvider());

            androidx.camera.core.ImageAnalysis analysis = new androidx.camera.core.ImageAnalysis.Builder()
                    .setBackpressureStrategy(androidx.camera.core.ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
            app.ui.QrAnalyzer analyzer =
                    new app.ui.QrAnalyzer(new ResultCallback(fragment, 2));
            fragment.analyzer = analyzer;
            java.util.concurrent.ExecutorService executor = fragment.cameraExecutor;
            analysis.setAnalyzer(executor, analyzer);

            // Unbinding every use case first lets binding repeat without stacking preview and
            // analysis instances.
            fragment.cameraProvider.unbindAll();
            fragment.cameraProvider.bindToLifecycle(fragment,
                    androidx.camera.core.CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
        } catch (Exception exception) {
            // The failure UI is shown only when the placeholder view exists; the progress bar,
            // status text and retry button are then used without their own null checks.
            if (fragment.placeholderView != null) {
                fragment.placeholderView.setVisibility(View.VISIBLE);
                fragment.progressBar.setVisibility(View.GONE);
                fragment.statusText.setText(R.string.qr_scan_start_failed);
                fragment.retryButton.setVisibility(View.GONE);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void shareContent() {
        ShareFragment fragment = ((DelegatingListener) target).delegate;
        app.ui.SharedItems filePath = (app.ui.SharedItems) payload;
        // If the fragment is no longer attached, the prepared temporary file is deleted and
        // nothing else happens.
        if (!fragment.isAdded()) {
            ShareHelper2.deleteRecursively((File) filePath.file);
            return;
        }
        fragment.tempFile = (File) filePath.file;
        ArrayList items = (ArrayList) filePath.items;
        fragment.items = items;
        try {
            app.common.SdkRuntime client = ImFacade.instance;
            app.common.SdkRuntime facade;
            // The facade is read under the ImFacade class lock; a null value becomes a
            // NOT_INITIALIZED error shown by the catch below.
            synchronized (ImFacade.class) {
                facade = ImFacade.instance;
            }
            if (facade == null) {
                throw new ProtocolException(ErrorCode.NOT_INITIALIZED,
                        "Popo IM must be initialized before sharing content");
            }
            fragment.session = ((ChatClient) facade.fourth).openShareSession(items);
            // A non-null notice means the items break a size limit: the session is closed, the
            // temporary file removed, search disabled and the notice shown as an INVALID_ARGUMENT
            // error.
            String notice = fragment.buildSizeLimitMessage(fragment.items);
            if (notice != null) {
                fragment.session.close();
                fragment.session = null;
                ShareHelper2.deleteRecursively(fragment.tempFile);
                fragment.tempFile = null;
                if (fragment.searchInput != null) {
                    fragment.searchInput.setEnabled(false);
                }
                ProtocolException failure = new ProtocolException(
                        ErrorCode.INVALID_ARGUMENT, notice);
                fragment.showError(failure, notice);
                return;
            }
            // Recent items are scoped by the session's cache key and reconciled against its
            // recipients with an empty second list to build the suggestions.
            fragment.listener = new app.ui.RecentItemStore(
                    fragment.requireContext(), fragment.session.cacheScopeKey, 0);
            fragment.suggestions = fragment.listener.reconcile(
                    fragment.session.recipients, Collections.emptyList());
            fragment.results = fragment.session.recipients;
            // Clearing the pending and error fields before updateUi() lets the screen show results
            // instead of a spinner or old error.
            fragment.pending = false;
            fragment.error = null;
            fragment.errorMessage = null;
            fragment.updateUi();
        } catch (ProtocolException exception) {
            // Session and initialization failures reach the fragment with a null message, unlike
            // the size-limit path, which passes its notice.
            fragment.showError(exception, null);
        }
    }
}

/*
 * Bundles three untyped operands and an integer kind so one Runnable can carry many unrelated
 * deferred jobs: run switches on kind, casts first, second and third to the types that branch
 * expects, and does the work. Kinds 8 to 10 update or drive a call session, and 11 posts a client
 * error report over HTTP. Kinds 12 to 17 deliver results, notices or errors to listeners after
 * checking under a lock that their owner is still open and current. Kinds 18 to 23 handle avatar
 * cropping, gallery saving, message paging, QR decoding from an image and share parsing, and kinds
 * 19, 20, 22 and 23 hand their outcome to the main thread through another posted task; kind 19
 * does so by queuing a kind 18 DispatchTask. A kind outside 8 to 23 makes run do nothing.
 */
package app.dispatch;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import app.auth.CallbackWrapper;
import app.auth.DeferredUiTask;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import app.chat2.CacheStore;
import app.chat2.CallSession;
import app.chat2.CallState;
import app.chat2.ChatClient;
import app.chat2.ConversationCallback;
import app.chat2.ConversationSession;
import app.chat2.DirectCall;
import app.chat2.DispatchTask3;
import app.chat2.ErrorCallback;
import app.chat2.ErrorCode;
import app.chat2.ForwardSession;
import app.chat2.FriendRequestCenter;
import app.chat2.ListPair;
import app.chat2.OutgoingTask;
import app.chat2.PendingSend;
import app.chat2.ProtocolException;
import app.chat2.RealtimeEvent;
import app.chat2.SessionTask;
import app.chat2.ShareSession;
import app.chat2.SocialNotice;
import app.session.ForwardBatch;
import app.ui.AvatarCropResult;
import app.ui.BaseAvatarCropActivity;
import app.ui.CameraPermissionTask;
import app.ui.ConversationFragment;
import app.ui.DecodedImage;
import app.ui.DelayedAction3;
import app.ui.DelegatingListener;
import app.ui.ErrorRunnable;
import app.ui.FriendRequestListener;
import app.ui.ImageCache;
import app.ui.ImageFiles;
import app.ui.ThreadPools;
import app.ui.MessageLayoutManager;
import app.ui.QrScanFragment;
import app.ui.ShareHelper2;
import app.ui.SharedItems;
import app.ui.ToggleCallback;

import org.json.JSONObject;

/**
 * Runnable that performs one of several deferred actions, selected by {@code kind}.
 */
public final class DispatchTask implements Runnable {
    /**
     * Selects the branch of run; what first, second and third mean depends entirely on it, so a
     * caller must pass objects of the types that branch casts to, or run throws
     * ClassCastException.
     */
    public final int kind;
    /**
     * Operands are stored as given with no null or type check; they are cast only when run
     * executes.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Stores the operands in order and keeps kind as passed, so this one constructor serves every
     * branch.
     */
    public DispatchTask(Object one, Object two, Object three, int kind) {
        this.kind = kind;
        this.first = one;
        this.second = two;
        this.third = three;
    }

    /**
     * Creates a task that notifies a friend-request listener; the given kind is ignored.
     */
    public DispatchTask(FriendRequestCenter center, Map.Entry entry, SocialNotice notice, int kind) {
        // Forcing kind 13 routes run to deliverSubscriber no matter what the caller passed.
        this.kind = 13;
        this.first = center;
        this.second = entry;
        this.third = notice;
    }

    @Override
    public void run() {
        // Every case returns after its work, and there is no default case.
        switch (this.kind) {
        case 8: {
            CallSession realtimeSession = (CallSession) this.first;
            long serverTime = ((RealtimeEvent) this.second).sentAt;
            // A sentAt of zero or less leaves the stored offset unchanged.
            if (serverTime > 0L) {
                // The offset is server time minus local time; for example, sentAt 10500 with a
                // local clock of 10000 gives +500 ms.
                realtimeSession.clockOffsetMillis = serverTime - System.currentTimeMillis();
            }
            // The call is applied whether or not the clock offset was updated.
            realtimeSession.applyCall((DirectCall) this.third);
            return;
        }
        case 9: {
            CallSession sessionManager = (CallSession) this.first;
            String threadId = (String) this.second;
            ErrorCallback callback = (ErrorCallback) this.third;
            // Kind 9's only work is this call, with the second argument fixed at true.
            sessionManager.performAction(threadId, true, callback);
            return;
        }
        case 10: {
            CallSession call = (CallSession) this.first;
            app.session.SessionTask session = call.transport.getSession();
            CallbackWrapper callback = (CallbackWrapper) this.second;
            // Without a transport session the receive request cannot be built, so the callback
            // gets NOT_LOGGED_IN before any attempt id is taken.
            if (session == null) {
                callback.onError(new ProtocolException(ErrorCode.NOT_LOGGED_IN, "Receiving a call notification requires a ready session"));
            } else {
                DirectCall currentCall = call.currentCall;
                String callId = (String) this.third;
                // A different call that has not ENDED blocks receiving; the same call id, or an
                // ended or absent call, passes this check.
                if (currentCall != null && currentCall.state != CallState.ENDED && !currentCall.id.equals(callId)) {
                    callback.onError(new ProtocolException(ErrorCode.CALL_STATE_CONFLICT, "Another call is already in progress"));
                    return;
                }
                // A non-null pendingCancel marks an action still in flight, and this check keeps
                // two call actions from overlapping.
                if (call.pendingCancel != null) {
                    callback.onError(new ProtocolException(ErrorCode.CALL_STATE_CONFLICT, "A call action is already in progress"));
                } else {
                    DirectCall knownCall = call.currentCall;
                    // Reuse the attempt of the call being received, otherwise start a new attempt.
                    int attemptId = knownCall != null && knownCall.id.equals(callId) ? call.attemptId : call.nextAttemptId();
                    // The chosen attempt id goes to the result task, so the outcome is tied to
                    // this attempt.
                    CallResultTask onResult = new CallResultTask(call, attemptId, callback, 7);
                    String localDeviceId = call.deviceId;
                    // The returned handle becomes pendingCancel, which the check above sees on the
                    // next request; the guard only works if callAction returns non-null.
                    call.pendingCancel = call.callApi.callAction(call.appId, session, "receive", callId, localDeviceId, onResult);
                }
            }
            return;
        }
        case 11: {
            String baseUrl = (String) this.first;
            String accessToken = (String) this.second;
            JSONObject body = (JSONObject) this.third;
            HttpURLConnection connection = null;
            try {
                // The body is encoded once, up front, so its exact byte length can be declared for
                // fixed-length streaming.
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                String endpoint = baseUrl + "/app/sdk/client-errors";
                connection = (HttpURLConnection) new URL(endpoint).openConnection();
                // Redirects are not followed, so a 3xx response is handled like any other response
                // and just drained.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                // The timeouts are 3 s to connect and 5 s per read, which bounds how long a report
                // can hold this thread.
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(5000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The declared length must equal bytes.length exactly, or writing fails with an
                // exception that the catch below swallows.
                connection.setFixedLengthStreamingMode(bytes.length);
                connection.setDoOutput(true);
                try (OutputStream w = connection.getOutputStream()) {
                    w.write(bytes);
                }

                InputStream input;
                // Status 400 and above has its body on the error stream, because getInputStream
                // throws for those codes.
                if (connection.getResponseCode() >= 400) {
                    input = connection.getErrorStream();
                } else {
                    input = connection.getInputStream();
                }

                if (input != null) {
                    // Drain the response so the connection completes.
                    try (InputStream existing = input) {
                        byte[] buffer = new byte[512];
                        while (existing.read(buffer) != -1) {
                        }
                    }
                }
            } catch (Exception caught) {
                // Error reporting is best effort.
            } finally {
                if (connection != null) {
                    // Disconnect runs on every path, including after a failed write or read.
                    connection.disconnect();
                }
            }
            return;
        }
        case 12: {
            this.deliverSession();
            return;
        }
        case 13: {
            this.deliverSubscriber();
            return;
        }
        case 14: {
            this.deliverResult();
            return;
        }
        case 15: {
            this.deliverStateChange();
            return;
        }
        case 16: {
            this.deliverSetup();
            return;
        }
        case 17: {
            this.deliverCallback();
            return;
        }
        case 18: {
            BaseAvatarCropActivity activity = (BaseAvatarCropActivity) this.first;
            // Liveness is checked first so a finished activity never gets the crop; in that case
            // the bitmap and temp file made by kind 19 are released here.
            boolean alive = activity.isAlive();
            Bitmap bitmap = (Bitmap) this.second;
            File file = (File) this.third;
            if (!alive) {
                bitmap.recycle();
                BaseAvatarCropActivity.deleteFile(file);
                return;
            } else {
                // If cropImage throws, the temp file and bitmap are released and processing is
                // switched off before the toast, so the activity can be used again.
                try {
                    activity.cropImage(file, new AvatarCropResult(activity, file, bitmap, 25));
                } catch (RuntimeException e) {
                    BaseAvatarCropActivity.deleteFile(file);
                    bitmap.recycle();
                    String message = activity.getString(2131820712);
                    activity.setProcessing(false);
                    Toast.makeText(activity, message, 0).show();
                }
                return;
            }
        }
        case 19: {
            BaseAvatarCropActivity activity = (BaseAvatarCropActivity) this.first;
            Context context = (Context) this.second;
            Bitmap bitmap = (Bitmap) this.third;
            try {
                // The temp file is written on the calling thread; the crop is then queued on the
                // UI thread as kind 18 with the same activity and bitmap plus the new file.
                File file = ImageFiles.writeTempImage(context, bitmap);
                activity.runOnUiThread(new DispatchTask(activity, bitmap, file, 18));
            } catch (IOException e) {
                // On a write failure the bitmap is recycled here, because no kind 18 task will run
                // to release it.
                bitmap.recycle();
                activity.runOnUiThread(new DelayedAction3(activity, 0));
            }
            return;
        }
        case 20: {
            ToggleCallback diskCache = (ToggleCallback) this.third;
            String cacheKey = (String) this.second;
            Context context = (Context) this.first;
            String key = ImageCache.buildCacheKey(cacheKey);
            boolean saved = false;
            // A null result skips both save paths; saved stays false and the result is still
            // posted below.
            DecodedImage decoded = ImageCache.load(context, 104857600, cacheKey, key);
            if (decoded != null) {
                String mimeType = decoded.contentType;
                // API level 29 and up saves through MediaStore; older levels write straight into
                // the public Pictures directory.
                boolean usePublishedMedia = Build.VERSION.SDK_INT >= 29;
                // Any other or missing content type falls back to jpg; for example, both
                // image/jpeg and null give jpg.
                String extension = "image/png".equals(mimeType) ? "png" : ("image/webp".equals(mimeType) ? "webp" : ("image/gif".equals(mimeType) ? "gif" : "jpg"));
                // The name is IM_, the current millis and the first 8 hex characters of a random
                // UUID, for example IM_1000_ab12cd34.jpg, which makes name clashes unlikely.
                String baseName = "IM_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
                String displayName = baseName + "." + extension;
                byte[] imageBytes = decoded.data;
                if (usePublishedMedia) {
                    ContentResolver resolver = context.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("_display_name", displayName);
                    values.put("mime_type", mimeType);
                    values.put("relative_path", Environment.DIRECTORY_PICTURES + "/IM");
                    // An is_pending value of 1 keeps the row hidden from other apps until the
                    // bytes are written; it is set to 0 below to publish the image.
                    values.put("is_pending", 1);
                    Uri uri = null;
                    try {
                        uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        if (uri != null) {
                            OutputStream out = resolver.openOutputStream(uri, "w");

                            try {
                                // openOutputStream can return null; treating that as a failure
                                // sends control to the cleanup that deletes the inserted row.
                                if (out == null) {
                                    throw new IllegalStateException("MediaStore output unavailable");
                                }

                                out.write(imageBytes);
                                out.flush();
                            } catch (Throwable failure) {
                                if (out != null) {
                                    try {
                                        out.close();
                                    } catch (Throwable suppressed) {
                                        failure.addSuppressed(suppressed);
                                    }
                                }

                                throw failure;
                            }

                            out.close();

                            values = new ContentValues();
                            values.put("is_pending", 0);
                            // Publishing must update exactly one row; any other count is treated
                            // as a failure, and the row is deleted.
                            if (resolver.update(uri, values, null, null) != 1) {
                                throw new IllegalStateException("Unable to publish saved image");
                            }
                            saved = true;
                        }
                    } catch (Exception e) {
                        // Any failure after the insert deletes the pending row, so no partial
                        // entry is left behind.
                        if (uri != null) {
                            resolver.delete(uri, null, null);
                        }
                    }
                } else {
                    File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    File albumDirectory = new File(pictures, "IM");
                    // If the IM album neither exists nor can be created, nothing is written and
                    // saved stays false.
                    if (albumDirectory.isDirectory() || albumDirectory.mkdirs()) {
                        File destination = new File(albumDirectory, displayName);
                        // On a clash, -2, -3 and so on go before the extension until a free name
                        // turns up; for example, IM_1_x.jpg becomes IM_1_x-2.jpg.
                        if (destination.exists()) {
                            int dot = displayName.lastIndexOf(46);
                            String namePrefix = dot < 0 ? displayName : displayName.substring(0, dot);
                            String nameSuffix = dot < 0 ? "" : displayName.substring(dot);
                            for (int sequence = 2; destination.exists(); ++sequence) {
                                String sequenceName = namePrefix + "-" + sequence + nameSuffix;
                                destination = new File(albumDirectory, sequenceName);
                            }
                        }

                        try {
                            // Passing false opens the file for overwrite, not append.
                            OutputStream out = new FileOutputStream(destination, false);

                            try {
                                out.write(imageBytes);
                                out.flush();
                                // The scan is requested once the bytes are flushed; with a null
                                // listener its completion is not awaited.
                                MediaScannerConnection.scanFile(context, new String[]{destination.getAbsolutePath()}, new String[]{mimeType}, null);
                            } finally {
                                out.close();
                            }

                            saved = true;
                        } catch (Exception e) {
                            // A partly written file is removed on any failure.
                            destination.delete();
                        }
                    }
                }
            }

            // The result is posted after both paths, including when nothing was loaded, so the
            // callback learns whether the save succeeded.
            ThreadPools.MAIN_HANDLER.post(new DeferredUiTask(3, diskCache, saved));
            return;
        }
        case 21: {
            ConversationFragment adapter = ((MessageLayoutManager) this.first).chatPage;
            RecyclerView listener = (RecyclerView) this.second;
            ConversationSession recyclerView = (ConversationSession) this.third;
            // Paging runs only if the fragment still holds the same RecyclerView and session the
            // task captured (compared by identity), is at the top, has no page request in flight
            // and is not busy.
            if (adapter.recyclerView == listener && adapter.session == recyclerView && adapter.topReached && !adapter.pagingRequestInFlight && !adapter.isBusy()) {
                adapter.loadOlderMessages(true);
            } else {
                adapter.pagingScheduled = false;
            }
            return;
        }
        case 22: {
            QrScanFragment fragment = (QrScanFragment) this.first;
            Context context = (Context) this.second;
            Uri uri = (Uri) this.third;
            String decoded = null;
            Bitmap bitmap = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the image bounds and allocates no pixels.
                options.inJustDecodeBounds = true;
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    BitmapFactory.decodeStream(in, null, options);
                }

                // Halve the resolution until the longer side fits in 2048 pixels.
                int sampleSize = 1;
                // For example, a 5000x3000 image gives sampleSize 4: 5000 and then 2500 exceed
                // 2048, while 1250 fits.
                while (Math.max(options.outWidth, options.outHeight) / sampleSize > 2048) {
                    sampleSize *= 2;
                }

                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                decodeOptions.inSampleSize = sampleSize;
                // The stream is opened a second time because the bounds pass used up the first
                // one.
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(in, null, decodeOptions);
                }
            } catch (Exception e) {
                // Any failure to open or decode leaves bitmap null, which skips decoding and
                // reports a null result.
                bitmap = null;
            }

            if (bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // Packed ARGB ints are copied out because RGBLuminanceSource takes them in that
                // form.
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
                MultiFormatReader reader = new MultiFormatReader();
                // Limiting the formats to QR_CODE stops the reader from trying other barcode
                // types.
                reader.setHints(Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE)));

                try {
                    HybridBinarizer binarizer = new HybridBinarizer(source);
                    BinaryBitmap image = new BinaryBitmap(binarizer);
                    decoded = reader.decodeWithState(image).getText();
                } catch (Exception e) {
                    // No QR code could be read from the image.
                } finally {
                    // The reader's state is reset whether or not decoding succeeded.
                    reader.reset();
                }

                bitmap.recycle();
            }

            // If the fragment is no longer attached, the result is dropped; otherwise it goes to
            // the UI thread, with decoded null when no code was found.
            if (fragment.getActivity() != null) {
                fragment.getActivity().runOnUiThread(new CameraPermissionTask(fragment, decoded, 1));
            }
            return;
        }
        case 23: {
            Context context = (Context) this.first;
            Intent intent = (Intent) this.second;
            DelegatingListener dispatchCallback = (DelegatingListener) this.third;
            try {
                SharedItems msgs = ShareHelper2.collectShareItems(context, intent);
                Handler handler = new Handler(Looper.getMainLooper());
                // The success path and both error paths post to the main looper, so
                // dispatchCallback is only reached there; error tasks carry 0 for a
                // ProtocolException and 1 for a RuntimeException wrapped by shareError.
                handler.post(new DispatchTask3(dispatchCallback, 23, msgs));
            } catch (ProtocolException error) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new ErrorRunnable(dispatchCallback, error, 0));
            } catch (RuntimeException e) {
                ProtocolException error = ShareHelper2.shareError("Shared content could not be read", e);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new ErrorRunnable(dispatchCallback, error, 1));
            }
            return;
        }
        }

    }

    /**
     * Delivers a forward result only while the session is open; the open check is made under
     * session.lock, but the callback runs after the lock is released, so listener code never runs
     * while holding it.
     */
    private void deliverSession() {
        ForwardSession session = (ForwardSession) this.first;
        ForwardBatch batch = (ForwardBatch) this.second;
        ListPair result = (ListPair) this.third;
        synchronized (session.lock) {
            if (!session.open) {
                return;
            }
        }

        try {
            batch.callback.onResult(result);
        } catch (RuntimeException e) {
            // Listener failures must not break dispatching.
        }

    }

    /**
     * Each subscriber entry pairs a listener with the version it had when the task was queued;
     * delivery happens only while the center is open and its listeners map still maps that
     * listener to the same version.
     */
    private void deliverSubscriber() {
        FriendRequestCenter center = (FriendRequestCenter) this.first;
        Map.Entry subscriber = (Map.Entry) this.second;
        SocialNotice event = (SocialNotice) this.third;
        synchronized (center.lock) {
            Long currentVersion = (Long) center.listeners.get(subscriber.getKey());
            // Skip listeners that were removed or re-registered since this task was queued.
            if (!center.open || currentVersion == null || currentVersion.longValue() != ((Long) subscriber.getValue()).longValue()) {
                return;
            }
        }

        try {
            ((FriendRequestListener) subscriber.getKey()).onNotice(event);
        } catch (RuntimeException e) {
            // Listener failures must not break dispatching.
        }
    }

    /**
     * Reports success when error is null and failure otherwise, but only if the client generation
     * still matches the task's and the task is ready and not closed; a task from an earlier
     * generation is dropped silently.
     */
    private void deliverResult() {
        ChatClient client = (ChatClient) this.first;
        SessionTask task = (SessionTask) this.second;
        ProtocolException error = (ProtocolException) this.third;
        synchronized (client.lock) {
            boolean done = client.generation != task.generation || task.closed || !task.ready;
            if (done) {
                return;
            }
        }

        try {
            if (error == null) {
                task.source.onSuccess();
            } else {
                task.source.onFailure(error);
            }
        } catch (RuntimeException ex) {
            // Listener failures must not break dispatching.
        }
    }

    /**
     * A send is skipped if its generation is stale, it was cancelled, its sentAt is 0, or it is
     * already done; done is set while holding the lock, so at most one of these tasks reports an
     * error for a given send.
     */
    private void deliverStateChange() {
        ChatClient client = (ChatClient) this.first;
        PendingSend send = (PendingSend) this.second;
        ProtocolException error = (ProtocolException) this.third;
        synchronized (client.lock) {
            boolean done = client.generation != send.config.serial || send.cancelled || send.sentAt == 0L || send.done;
            if (done) {
                return;
            }

            send.done = true;
        }

        try {
            send.response.onError(error);
        } catch (RuntimeException e) {
            // Listener failures must not break dispatching.
        }
    }

    /**
     * Follows the same pattern for an OutgoingTask: the client generation must match
     * op.message.serial, and finished is set under the lock before onError runs, so the error is
     * reported once.
     */
    private void deliverSetup() {
        ChatClient client = (ChatClient) this.first;
        OutgoingTask op = (OutgoingTask) this.second;
        ProtocolException error = (ProtocolException) this.third;
        synchronized (client.lock) {
            boolean done = client.generation != op.message.serial || op.cancelledFlag || op.startedAt == 0L || op.finished;
            if (done) {
                return;
            }

            op.finished = true;
        }

        try {
            op.listener.onError(error);
        } catch (RuntimeException e) {
            // Listener failures must not break dispatching.
        }
    }

    /**
     * Unlike the other delivery methods, this one does not catch a RuntimeException from onError,
     * so it propagates out of run.
     */
    private void deliverCallback() {
        ShareSession session = (ShareSession) this.first;
        ConversationCallback callback = (ConversationCallback) this.second;
        ProtocolException error = (ProtocolException) this.third;
        synchronized (session.lock) {
            if (!session.open) {
                return;
            }
        }

        callback.onError(error);
    }
}

/*
 * Runs one piece of deferred work, chosen by an integer task id, on whatever thread executes it.
 * The constructor stores a target object and a payload, and run() casts both to the types that the
 * id expects. The work includes downloading and decoding an image, reloading a profile fragment,
 * handling a push click, saving a QR bitmap to the shared media store, applying push settings and
 * tokens, failing a timed-out auth request, updating a call session, and passing results or errors
 * to chat callbacks. Several branches first check under the target's lock that their token or
 * epoch is still current, so stale work is dropped. Checked exceptions from any branch leave run()
 * unchanged through rethrow.
 */
package app.dispatch;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import com.melnobex.host.MainActivity;
import com.melnobex.host.MyQrCodeActivity;
import com.umeng.message.entity.UMessage;

import app.auth.LoginSessionManager;
import app.auth.ProfileFragment;
import app.auth.BitmapTarget;
import app.auth.ImageLoader;
import app.auth.BitmapDeliveryRunnable;
import app.auth.PushCallbacks;
import app.auth.PushConfig;
import app.auth.PushManager;
import app.auth.PushNotifyClick;
import app.auth.DeferredUiTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import app.chat2.AuthRequestManager;
import app.chat2.CacheKey;
import app.chat2.CallSession;
import app.chat2.CallState;
import app.chat2.ChatClient;
import app.chat2.ConversationSnapshot3;
import app.chat2.ConversationStore;
import app.chat2.ConversationSyncClient;
import app.chat2.DirectCall;
import app.chat2.ErrorCallback;
import app.chat2.ErrorCode;
import app.chat2.PendingRequest;
import app.chat2.ProgressCallback;
import app.chat2.ProtocolException;
import app.chat2.RecallEvent;
import app.chat2.RequestEntry;
import app.chat2.Span;
import app.chat2.TimedResponse;

import app.request.AuthRequest;
import app.chat2.CallListener;

import org.json.JSONObject;

public final class TaskDispatcher implements Runnable {

    /**
     * Selects the branch in run(): ids 12 to 28 have their own branches, and any other value goes
     * to the default branch, which treats the target as an ErrorCallback.
     */
    public final int taskId;
    /**
     * The object the task acts on; its expected type depends on taskId, for example a URL string
     * for 12 or a CallSession for 19 to 21.
     */
    public final Object target;
    /**
     * The per-task argument, cast inside run(); task 16 replaces a null value with the default
     * config and task 21 accepts null to clear the listener.
     */
    public final Object payload;

    /**
     * Arguments come in the order target, id, payload, which differs from the field order.
     */
    public TaskDispatcher(Object target, int taskId, Object payload) {
        this.taskId = taskId;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Looks up the session for a pending conversation request and always finishes with
     * store.complete unless the request turned out to be stale.
     */
    private final void resolvePendingRequest() {
        ConversationStore store = (ConversationStore) target;
        PendingRequest request = (PendingRequest) payload;
        Object lock = store.lock;
        ConversationSnapshot3 session;
        // The staleness check runs under the store's lock, and the lookup runs only after the lock
        // is released, so the lock is not held during cache I/O.
        synchronized (lock) {
            // a request from an older generation or one already replaced is dropped
            if (!(store.epoch == request.epoch && store.conversations.get(request.key) == request)) {
                return;
            }
            // Starts as null so that a lookup that throws still hands null to complete.
            session = null;
        }
        try {
            ConversationSyncClient cache = (ConversationSyncClient) store.client;
            CacheKey key = request.key;
            session = cache.lookup(key.endpoint, key.name);
        } catch (IOException | ProtocolException | RuntimeException e) {
            // a failed lookup completes the request without a session
        }
        // Reached after both a successful and a failed lookup, so a current request is never left
        // open.
        store.complete(request, session);
    }

    /**
     * Invokes the timeout callback only if its registration is still the one recorded in the
     * client.
     */
    private final void fireTimeout() {
        ChatClient client = (ChatClient) target;
        TimedResponse response = (TimedResponse) payload;
        Object lock = client.lock;
        synchronized (lock) {
            // only the latest registration of this callback may time out
            Long token = (Long) client.timeoutTokens.get(response.callback);
            // Three checks must all pass: the callback still has a token, that token equals the
            // one captured in the response, and the client's timeout epoch is unchanged. For
            // example, if the callback was registered again with a new token, the old response's
            // token no longer matches and it returns silently.
            if (token == null || token.longValue() != response.token || client.timeoutEpoch != response.epoch) {
                return;
            }
        }
        try {
            // The callback is called after leaving the lock, so callback code never runs while the
            // client lock is held.
            response.callback.onTimeout();
        } catch (RuntimeException e) {
            // callback failures are ignored
        }
    }

    /**
     * Same token and epoch check as fireTimeout, but against the progress token map and the
     * progress epoch.
     */
    private final void deliverProgress() {
        ChatClient client = (ChatClient) target;
        Span span = (Span) payload;
        Object lock = client.lock;
        synchronized (lock) {
            // only the latest registration of this callback receives progress
            Long token = (Long) client.progressTokens.get(span.callback);
            if (token == null || token.longValue() != span.token || client.progressEpoch != span.epoch) {
                return;
            }
        }
        try {
            span.callback.onProgress(span.value);
        } catch (RuntimeException e) {
            // callback failures are ignored
        }
    }

    @Override
    public final void run() {
        // Every branch runs inside this try so that any Throwable, checked or not, goes through
        // rethrow.
        try {
            switch (taskId) {
                // Downloads the image at the URL held in target and always posts the result, which
                // may be a null bitmap, to the BitmapTarget in payload on the main handler.
                case 12: {
                    String url = (String) target;
                    Bitmap bitmap = null;
                    HttpURLConnection connection = null;
                    try {
                        // A malformed URL throws here and is caught below, leaving the bitmap
                        // null.
                        URL address = new URL(url);
                        String protocol = address.getProtocol();
                        // only http and https images are fetched
                        if ("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol)) {
                            connection = (HttpURLConnection) address.openConnection();
                            connection.setConnectTimeout(8000);
                            connection.setReadTimeout(12000);
                            // Redirects are not followed, so a 3xx answer falls outside the
                            // 200–299 check and produces no bitmap.
                            connection.setInstanceFollowRedirects(false);
                            connection.setUseCaches(false);
                            connection.setRequestProperty("Cache-Control", "no-cache");
                            connection.setRequestProperty("Accept", "image/*");
                            int responseCode = connection.getResponseCode();
                            // This is -1 when the server sends no length, which passes the size
                            // check; the 12 MiB limit is then enforced while reading.
                            int contentLength = connection.getContentLength();
                            String contentType = connection.getContentType();
                            // responses above 12 MiB or without an image type are dropped
                            if (responseCode >= 200 && responseCode < 300
                                    && contentLength <= 12582912 && contentType != null
                                    && contentType.toLowerCase(Locale.US).startsWith("image/")) {
                                byte[] data = null;
                                try (InputStream input = connection.getInputStream();
                                        ByteArrayOutputStream output = new ByteArrayOutputStream(
                                                contentLength > 0 ? Math.min(contentLength, 12582912) : 16384)) {
                                    byte[] buffer = new byte[8192];
                                    int total = 0;
                                    while (true) {
                                        int read = input.read(buffer);
                                        if (read < 0) {
                                            data = output.toByteArray();
                                            break;
                                        }
                                        total += read;
                                        // Stopping here leaves data null, so an oversized body
                                        // yields no bitmap. The chunk that crosses 12582912 bytes
                                        // is not written.
                                        if (total > 12582912) {
                                            break;
                                        }
                                        output.write(buffer, 0, read);
                                    }
                                }
                                if (data != null) {
                                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                                    // A bounds-only pass reads the dimensions without allocating
                                    // pixels. Bytes that cannot be decoded leave the width or
                                    // height non-positive, and the full decode is skipped.
                                    bounds.inJustDecodeBounds = true;
                                    BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                                    if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 1;
                                        int max = Math.max(bounds.outWidth, bounds.outHeight);
                                        // downsample until the longer side is at most 2880 pixels
                                        while (max / options.inSampleSize > 2880) {
                                            options.inSampleSize = options.inSampleSize * 2;
                                        }
                                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // a failed download is reported without a bitmap
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                    // Only successful decodes are cached, so a failed URL is fetched again on the
                    // next request.
                    if (bitmap != null) {
                        ImageLoader.cache.put(url, bitmap);
                    }
                    Handler mainHandler = ImageLoader.mainHandler;
                    BitmapTarget imageCallback = (BitmapTarget) payload;
                    // Posting to the main handler delivers the callback on that handler's thread,
                    // even when the download failed.
                    mainHandler.post(new BitmapDeliveryRunnable(imageCallback, bitmap, 1));
                    return;
                }
                case 13: {
                    // The payload is the fragment that scheduled this task. If another fragment
                    // now fills the container, the reload is skipped.
                    Fragment shown = ((MainActivity) target).getSupportFragmentManager().findFragmentById(2131361991);
                    Fragment fragment = (Fragment) payload;
                    // only the fragment still shown in the container is reloaded
                    if (shown == fragment) {
                        ((ProfileFragment) fragment).refreshProfile(true);
                    }
                    return;
                }
                case 14: {
                    MainActivity activity = ((PushNotifyClick) target).activity;
                    PushManager pushManager = LoginSessionManager.getInstance(activity).messageStore;
                    UMessage message = (UMessage) payload;
                    // handleCall runs for every clicked message, before the extras are parsed or
                    // the message is checked for duplicates.
                    pushManager.handleCall(message, 1500L);
                    if (message.extra != null) {
                        Map<String, String> extra = message.extra;
                        JSONObject object = new JSONObject(extra);
                        PushPayload pushPayload = PushPayload.fromJson(object);
                        if (pushPayload != null) {
                            // The payload is serialized back to JSON and used as the key for the
                            // duplicate check against the last handled click.
                            String json = pushPayload.toJson().toString();
                            // the same push is handled only once
                            if (!json.equals(activity.lastClickMessage)) {
                                activity.lastClickMessage = json;
                                activity.pendingHostMessage = pushPayload;
                                activity.processPendingHostClick();
                            }
                        }
                    }
                    return;
                }
                // Writes the bitmap in payload as a PNG into the shared image collection and
                // reports success or failure to the activity on its UI thread.
                case 15: {
                    Bitmap bitmap = (Bitmap) payload;
                    ExecutorService executor = MyQrCodeActivity.EXECUTOR;
                    MyQrCodeActivity activity = (MyQrCodeActivity) target;
                    ContentResolver contentResolver = activity.getContentResolver();
                    ContentValues values = new ContentValues();
                    // The current time in milliseconds keeps the display names of repeated saves
                    // from clashing.
                    values.put("_display_name", "my-qr-" + System.currentTimeMillis() + ".png");
                    values.put("mime_type", "image/png");
                    int sdkInt = Build.VERSION.SDK_INT;
                    // On API 29 and above, the file goes to a subfolder of Pictures and is marked
                    // pending, which hides it from other apps until the flag is cleared below.
                    if (sdkInt >= 29) {
                        values.put("relative_path",
                                Environment.DIRECTORY_PICTURES + File.separator + activity.getString(2131820573));
                        values.put("is_pending", Integer.valueOf(1));
                    }
                    boolean saved = false;
                    Uri uri = null;
                    try {
                        uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        if (uri != null) {
                            boolean written = false;
                            // openOutputStream can return null, in which case written stays false
                            // and the entry is deleted later.
                            try (OutputStream stream = contentResolver.openOutputStream(uri)) {
                                if (stream != null) {
                                    written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                }
                            }
                            if (written) {
                                if (sdkInt >= 29) {
                                    // publishes the entry once the image is complete
                                    ContentValues published = new ContentValues();
                                    published.put("is_pending", Integer.valueOf(0));
                                    contentResolver.update(uri, published, null, null);
                                }
                                saved = true;
                            }
                        }
                    } catch (Exception e) {
                        // the unfinished entry is removed below
                    } catch (Error e) {
                        // On an Error, the inserted entry is deleted before the Error is rethrown,
                        // so no empty row is left behind.
                        if (uri != null) {
                            contentResolver.delete(uri, null, null);
                        }
                        throw e;
                    }
                    // Any path that did not finish writing, whether a null stream, a failed
                    // compress or an Exception, removes the inserted row here.
                    if (!saved && uri != null) {
                        contentResolver.delete(uri, null, null);
                    }
                    // The bitmap is recycled whatever the outcome, so the caller must not use it
                    // after scheduling this task.
                    bitmap.recycle();
                    activity.runOnUiThread(new DeferredUiTask(0, activity, saved));
                    return;
                }
                case 16: {
                    PushManager pushManager = (PushManager) target;
                    PushConfig config = (PushConfig) payload;
                    // A null payload falls back to PushConfig.DEFAULT.
                    if (config == null) {
                        config = PushConfig.DEFAULT;
                    }
                    pushManager.applyConfig(config);
                    return;
                }
                case 17: {
                    PushManager pushManager = ((PushCallbacks) target).owner;
                    // A missing stored token reads as "", so the first token received differs from
                    // it and triggers a fresh binding.
                    String storedToken = pushManager.prefs.getString("device_token", "");
                    String token = (String) payload;
                    // a new token or another account needs a fresh registration
                    if (!token.equals(storedToken) || !pushManager.currentAlias().equals(pushManager.boundAlias)) {
                        PushManager.clearBinding(pushManager);
                        pushManager.prefs.edit().putString("device_token", token).apply();
                    }
                    // Enabling and bindAlias run on every path, whether or not the binding was
                    // cleared first.
                    pushManager.enabled = true;
                    pushManager.bindAlias();
                    return;
                }
                case 18: {
                    // Fails the AuthRequest in payload with AUTH_TIMEOUT; the check for whether it
                    // already completed is left to failRequest.
                    AuthRequestManager coordinator = (AuthRequestManager) target;
                    ErrorCode code = ErrorCode.AUTH_TIMEOUT;
                    ProtocolException error = new ProtocolException(code, "AuthProvider did not complete within the timeout");
                    coordinator.failRequest((AuthRequest) payload, error);
                    return;
                }
                case 19: {
                    // The payload is the id of the call whose media connected.
                    CallSession controller = (CallSession) target;
                    DirectCall call = controller.currentCall;
                    // Media of an earlier call, or of one already ended, is not reported.
                    if (call != null && call.id.equals((String) payload)
                            && controller.currentCall.state != CallState.ENDED) {
                        controller.mediaConnected = true;
                        controller.sendConnected();
                    }
                    return;
                }
                case 20: {
                    CallSession controller = (CallSession) target;
                    // Read before reportError runs, so the flag reflects whether a call existed
                    // when the error arrived.
                    boolean hadCall = controller.currentCall != null;
                    controller.reportError((ProtocolException) payload, "call.realtime.reduce", hadCall);
                    return;
                }
                case 21: {
                    CallSession controller = (CallSession) target;
                    CallListener callListener = (CallListener) payload;
                    // Installing a null listener clears it; the replay below is then skipped.
                    controller.listener = callListener;
                    // a new listener receives the current call and progress right away
                    if (callListener != null) {
                        DirectCall call = controller.currentCall;
                        if (call != null) {
                            callListener.onCallChanged(call);
                        }
                    }
                    if (callListener != null) {
                        ProgressCallback progress = controller.progress;
                        if (progress != null) {
                            callListener.onProgressChanged(progress);
                        }
                    }
                    return;
                }
                case 22: {
                    // Reports the failure in payload to the event and ignores any RuntimeException
                    // from the handler.
                    RecallEvent event = (RecallEvent) target;
                    ProtocolException error = (ProtocolException) payload;
                    try {
                        event.onFailure(error);
                    } catch (RuntimeException e) {
                        // callback failures are ignored
                    }
                    return;
                }
                case 23:
                    // Dispatches to resolvePendingRequest, which reads target and payload from the
                    // fields.
                    resolvePendingRequest();
                    return;
                case 24:
                    ((ConversationStore) target).enqueue((RequestEntry) payload);
                    return;
                case 25:
                    fireTimeout();
                    return;
                case 26:
                    deliverProgress();
                    return;
                case 27: {
                    ErrorCode code = ErrorCode.INVALID_ARGUMENT;
                    RuntimeException cause = (RuntimeException) payload;
                    // Wraps the RuntimeException in payload as its cause, with code
                    // INVALID_ARGUMENT.
                    ProtocolException error = new ProtocolException(code, "Conversation target is invalid", cause, 0);
                    ((ErrorCallback) target).onError(error);
                    return;
                }
                case 28:
                    ((ErrorCallback) target).onError((ProtocolException) payload);
                    return;
                // Any id without its own branch delivers the payload error to target as an
                // ErrorCallback and ignores RuntimeExceptions thrown by that callback.
                default: {
                    ErrorCallback errorCallback = (ErrorCallback) target;
                    ProtocolException error = (ProtocolException) payload;
                    try {
                        errorCallback.onError(error);
                    } catch (RuntimeException e) {
                        // callback failures are ignored
                    }
                    return;
                }
            }
        } catch (Throwable throwable) {
            // rethrow always throws itself. The throw keyword only marks this branch as ending, so
            // nothing follows it.
            throw rethrow(throwable);
        }
    }

    // rethrows checked exceptions from the tasks unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T has no effect at runtime, and T is inferred as RuntimeException at the
        // call site. A checked exception therefore passes through run() without being declared or
        // wrapped.
        throw (T) thrown;
    }
}

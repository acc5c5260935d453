/*
 * Runs one deferred callback, picked by kind, that casts target and payload to the types its
 * branch needs. Kind 0 acts on a QR dialog choice by saving or sharing the QR image. Kinds 1 and 2
 * give a CallSession a snapshot or a connection error, but only while the generation still
 * matches. Kind 3 passes progress to a still-active session task, and kind 4 dismisses a dialog
 * and forwards the code to a StatusCallback. Kind 5 runs a full media download into the cache, and
 * kind 6 reports a failure to an audio player. If kind, target and payload don't match, run fails
 * with a ClassCastException.
 */
package app.auth;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.chat2.CallSession;
import app.chat2.CallSnapshot;
import app.chat2.ChatClient;
import app.chat2.ErrorCode;
import app.chat2.Helpers;
import app.chat2.ProtocolException;
import app.chat2.RecallEvent;
import app.chat2.SessionTask;
import app.media.codec.SessionHolder;
import app.ui.MediaCacheManager;
import app.ui.StatusCallback;
import app.ui.StorageException;
import app.ui.DownloadEntry;
import app.ui.AudioPlayer2;

import com.melnobex.host.MyQrCodeActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

public final class CallbackTask implements Runnable {

    /**
     * Picks the branch in run; both constructors take it as their last argument.
     */
    public final int kind;
    /**
     * Object the branch acts on: a Dialog for kinds 0 and 4, a SessionHolder whose owner is a
     * CallSession for 1 and 2, a ChatClient for 3, a MediaCacheManager for 5 and an AudioPlayer2
     * for 6.
     */
    public final Object target;
    /**
     * Int whose meaning depends on kind: the dialog choice for 0, the generation for 1, 2 and 5, a
     * progress status for 3, the value given to StatusCallback for 4 and the state passed to fail
     * for 6.
     */
    public final int code;
    /**
     * QrPermissionCallback, CallSnapshot, ProtocolException, SessionTask, StatusCallback,
     * DownloadEntry or String for kinds 0 to 6 in that order.
     */
    public final Object payload;

    /**
     * Argument order is target, code, payload, kind; the second constructor takes payload before
     * code, so callers must use the one that matches their argument order.
     */
    public CallbackTask(Object obj, int i, Object obj2, int i2) {
        this.kind = i2;
        this.target = obj;
        this.code = i;
        this.payload = obj2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        Object obj = this.target;
        switch (kind) {
            case 0: {
                ((Dialog) obj).dismiss();
                MyQrCodeActivity myQrCodeActivity = ((QrPermissionCallback) this.payload).activity;
                int i = this.code;
                // Choice 0 saves the image, and only if the activity is still alive and a QR
                // bitmap exists.
                if (i == 0) {
                    if (!myQrCodeActivity.isDestroyed() && myQrCodeActivity.qrBitmap != null) {
                        // On API 28 and lower, saving needs WRITE_EXTERNAL_STORAGE; if it isn't
                        // granted, the permission request is launched and this call returns
                        // without saving.
                        if (Build.VERSION.SDK_INT <= 28 && ContextCompat.checkSelfPermission(myQrCodeActivity, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                            myQrCodeActivity.resultLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
                            return;
                        } else {
                            myQrCodeActivity.saveQrImage();
                            return;
                        }
                    } else {
                        return;
                    }
                } else if (i == 1) {
                    if (myQrCodeActivity.isDestroyed() || myQrCodeActivity.qrBitmap == null) {
                        return;
                    }
                    // Choice 1 shares the QR: a freshly rendered bitmap is written as PNG to one
                    // fixed cache file, which is overwritten each time because append is false.
                    File file = new File(new File(myQrCodeActivity.getCacheDir(), "melnobex/group-invites"), "my-qr.png");
                    Bitmap bitmap = null;
                    // The bitmap is recycled on every exit: after the chooser starts, after the
                    // toast for any Exception, and in the outer handler for any other Throwable,
                    // which is then rethrown.
                    try {
                        try {
                            bitmap = myQrCodeActivity.renderQrBitmap();
                            File parentFile = file.getParentFile();
                            // mkdirs is tried only when the directory is missing; if it fails, the
                            // throw lands in the catch below, which shows the error toast.
                            if (parentFile == null || !(parentFile.isDirectory() || parentFile.mkdirs())) {
                                throw new IllegalStateException("Unable to create QR cache directory");
                            }
                            try (FileOutputStream fileOutputStream = new FileOutputStream(file, false)) {
                                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)) {
                                    throw new IllegalStateException("Unable to write QR image");
                                }
                            }
                            // The authority is the package name plus ".melnobex.files" and has to
                            // match the FileProvider authority declared in the manifest.
                            Uri uri = FileProvider.getUriForFile(myQrCodeActivity, myQrCodeActivity.getPackageName() + ".melnobex.files", file);
                            myQrCodeActivity.startActivity(Intent.createChooser(new Intent("android.intent.action.SEND").setType("image/png").putExtra("android.intent.extra.STREAM", uri).addFlags(1), myQrCodeActivity.getString(2131821330)));
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                            return;
                        } catch (Exception e) {
                            myQrCodeActivity.showToast(2131820686);
                            if (bitmap != null) {
                                bitmap.recycle();
                                return;
                            }
                            return;
                        }
                    } catch (Throwable th) {
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                        throw th;
                    }
                } else {
                    ExecutorService executorService = MyQrCodeActivity.EXECUTOR;
                    myQrCodeActivity.getClass();
                    return;
                }
            }
            case 1: {
                CallSession callSession = (CallSession) ((SessionHolder) obj).owner;
                // A callback whose generation differs from the session's current one is stale and
                // is dropped without touching the session.
                int generation = callSession.generation;
                if (this.code == generation) {
                    // Both flags are reset before the snapshot is applied, just as the error path
                    // of kind 2 resets them.
                    callSession.connectedSent = false;
                    callSession.connectedAction = null;
                    CallSession.applySnapshot(callSession, (CallSnapshot) this.payload);
                    return;
                }
                return;
            }
            case 2: {
                CallSession callSession2 = (CallSession) ((SessionHolder) obj).owner;
                int generation2 = callSession2.generation;
                if (this.code == generation2) {
                    callSession2.connectedSent = false;
                    callSession2.connectedAction = null;
                    ProtocolException exception = (ProtocolException) this.payload;
                    // A network error isn't reported; the session schedules its connecting timeout
                    // instead. Any other error code is reported under "call.connected".
                    if (exception.code != ErrorCode.NETWORK_ERROR) {
                        callSession2.reportError(exception, "call.connected", false);
                        return;
                    } else {
                        callSession2.scheduleConnectingTimeout();
                        return;
                    }
                }
                return;
            }
            case 3: {
                ChatClient chatClient = (ChatClient) obj;
                SessionTask task = (SessionTask) this.payload;
                int status = this.code;
                synchronized (chatClient.lock) {
                    // Checked under the client's lock: progress goes out only while this task is
                    // the active one and is neither ready nor closed. The listener is called after
                    // the lock is released.
                    if (chatClient.activeTaskId != task.id || task.ready || task.closed) {
                        return;
                    }
                }
                try {
                    task.source.onProgress(status);
                } catch (RuntimeException e) {
                    // Failures of the status listener are ignored.
                }
                return;
            }
            case 4:
                ((Dialog) obj).dismiss();
                ((StatusCallback) this.payload).onStatus(this.code);
                return;
            case 5: {
                MediaCacheManager mediaCacheManager = (MediaCacheManager) obj;
                DownloadEntry transferSession = (DownloadEntry) this.payload;
                int generation = this.code;
                mediaCacheManager.getClass();
                // The path comes from digest and target. conversationId gives the download URL,
                // and updatedAt is the byte count for the first space check and the fallback
                // length.
                RecallEvent bodyMessage = transferSession.client;
                // The download goes to melnobex/files/<digest>/<target>.part under the cache
                // directory and is renamed into place only when complete.
                File partFile = new File(new File(new File(mediaCacheManager.appContext.getCacheDir(), "melnobex/files"), (String) bodyMessage.digest), Helpers.concat(new StringBuilder(), (String) bodyMessage.target, ".part"));
                HttpURLConnection connection = null;
                try {
                    File filesRoot = new File(mediaCacheManager.appContext.getCacheDir(), "melnobex/files");
                    File partDir = partFile.getParentFile();
                    // Canonical paths reject a digest or target that resolves outside
                    // melnobex/files, such as one containing "..", before anything is created or
                    // fetched.
                    if (partDir == null || !isWithin(filesRoot, partDir) || !isWithin(partDir, partFile)) {
                        // Code 1 is also used for a non-HTTP(S) URL and for 401, 403, 404 and 410
                        // responses.
                        mediaCacheManager.markFailed(transferSession, generation, 1);
                        return;
                    }
                    // A malformed URL throws MalformedURLException, an IOException, so the
                    // IOException branch below handles it.
                    String protocol = new URL(transferSession.client.conversationId).getProtocol();
                    if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                        mediaCacheManager.markFailed(transferSession, generation, 1);
                        return;
                    }
                    File cacheDir = new File(new File(mediaCacheManager.appContext.getCacheDir(), "melnobex/files"), (String) transferSession.client.digest);
                    if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                        // Code 4 is also what any RuntimeException during the transfer reports.
                        mediaCacheManager.markFailed(transferSession, generation, 4);
                        return;
                    }
                    // The first space check uses updatedAt, before any connection opens; it runs
                    // again below with the length the server reports.
                    if (!mediaCacheManager.ensureSpace(cacheDir, transferSession.client.updatedAt)) {
                        mediaCacheManager.markFailed(transferSession, generation, 2);
                        return;
                    }
                    connection = (HttpURLConnection) new URL(transferSession.client.conversationId).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(30000);
                    connection.setInstanceFollowRedirects(true);
                    // The currency check and storing the connection share the lock on entries, so
                    // a connection is recorded only for a transfer that is still current. A stale
                    // one returns without reporting, and finally disconnects it.
                    synchronized (mediaCacheManager.entries) {
                        if (!mediaCacheManager.isCurrent(transferSession, generation)) {
                            return;
                        }
                        transferSession.connection = connection;
                    }
                    // getResponseCode sends the request. Codes outside 200 to 299 end the
                    // transfer: 401, 403, 404 and 410 with code 1, any other with 3.
                    int responseCode = connection.getResponseCode();
                    if (responseCode < 200 || responseCode >= 300) {
                        mediaCacheManager.markFailed(transferSession, generation, (responseCode == 401 || responseCode == 403 || responseCode == 404 || responseCode == 410) ? 1 : 3);
                        return;
                    }
                    String headerField = connection.getHeaderField("Content-Length");
                    long length = 0;
                    if (headerField != null) {
                        try {
                            // A missing, unparsable or negative Content-Length gives 0: for
                            // example "-5" becomes max(0, -5) = 0, and 0 then falls back to
                            // updatedAt.
                            length = Math.max(0L, Long.parseLong(headerField));
                        } catch (NumberFormatException e) {
                            length = 0;
                        }
                    }
                    if (length <= 0) {
                        length = transferSession.client.updatedAt;
                    }
                    if (!mediaCacheManager.ensureSpace(cacheDir, length)) {
                        mediaCacheManager.markFailed(transferSession, generation, 2);
                        return;
                    }
                    mediaCacheManager.markDownloading(transferSession, generation, 0L, length);
                    // Both streams are closed before the rename below, so the part file is fully
                    // flushed when it is committed.
                    try (InputStream contentStream = new BufferedInputStream(connection.getInputStream());
                         OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(partFile))) {
                        byte[] buffer = new byte[65536];
                        long received = 0;
                        long lastReported = 0;
                        int lastPercent = -1;
                        while (true) {
                            // Stop when the thread is interrupted or this transfer was superseded.
                            if (Thread.currentThread().isInterrupted() || !mediaCacheManager.isCurrent(transferSession, generation)) {
                                throw new StorageException();
                            }
                            int read = contentStream.read(buffer);
                            if (read < 0) {
                                break;
                            }
                            outputStream.write(buffer, 0, read);
                            received += read;
                            int percent;
                            if (length <= 0) {
                                percent = 0;
                            } else {
                                // With length 1,000,000 and 65,536 bytes received, percent is
                                // 6,553,600 / 1,000,000 = 6; the min holds it at 100 if more bytes
                                // come than announced.
                                percent = (int) Math.min(100L, (100 * received) / length);
                            }
                            // With a known length, progress is reported only when the whole
                            // percent changes, which happens at most 101 times since it starts
                            // from -1. Without a length, it is reported every 262,144 bytes since
                            // the last report.
                            if ((length > 0 && percent != lastPercent) || (length <= 0 && received - lastReported >= 262144)) {
                                mediaCacheManager.markDownloading(transferSession, generation, received, length);
                                lastPercent = percent;
                                lastReported = received;
                            }
                        }
                    }
                    // Checked again after the last read, so a transfer superseded during the final
                    // chunk isn't committed.
                    if (!mediaCacheManager.isCurrent(transferSession, generation)) {
                        throw new StorageException();
                    }
                    File cachedFile = mediaCacheManager.fileFor(transferSession.client);
                    // Any existing cache file is removed before the part file is renamed into its
                    // place. A failed rename throws an IOException whose message lacks "space", so
                    // it is reported with code 3.
                    MediaCacheManager.deleteFile(cachedFile);
                    if (!partFile.renameTo(cachedFile)) {
                        throw new IOException("Unable to commit file cache");
                    }
                    // The modification time is set to now, and trimCache runs only after markDone,
                    // with the new file passed in.
                    cachedFile.setLastModified(System.currentTimeMillis());
                    mediaCacheManager.markDone(transferSession, generation, cachedFile.length(), length);
                    mediaCacheManager.trimCache(cachedFile);
                } catch (StorageException e) {
                    // A cancelled or superseded transfer only deletes its part file and reports no
                    // failure.
                    MediaCacheManager.deleteFile(partFile);
                } catch (IOException e) {
                    MediaCacheManager.deleteFile(partFile);
                    String message = e.getMessage();
                    // A message containing "space" in any case maps to 2, the code the space
                    // checks use. Any other message, including null, maps to 3.
                    mediaCacheManager.markFailed(transferSession, generation, (message == null || !message.toLowerCase(Locale.ROOT).contains("space")) ? 3 : 2);
                } catch (RuntimeException e) {
                    MediaCacheManager.deleteFile(partFile);
                    mediaCacheManager.markFailed(transferSession, generation, 4);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    synchronized (mediaCacheManager.entries) {
                        // The shared fields are cleared only while retryCount still equals the
                        // generation this task started with, so a task whose entry has moved on
                        // leaves the newer values in place.
                        if (transferSession.retryCount == generation) {
                            transferSession.connection = null;
                            transferSession.future = null;
                        }
                    }
                }
                return;
            }
            case 6: {
                AudioPlayer2 voicePlayer = (AudioPlayer2) obj;
                int state = this.code;
                voicePlayer.fail(state, 4, (String) this.payload);
                return;
            }
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The file must start with
     * the base plus a trailing separator, so /c/files2 isn't inside /c/files and a directory isn't
     * inside itself. Any IOException counts as outside.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Same fields as the first constructor, but with payload before code.
     */
    public CallbackTask(Object obj, Object obj2, int i, int i2) {
        this.kind = i2;
        this.target = obj;
        this.payload = obj2;
        this.code = i;
    }
}

/*
 * Plays voice clips one at a time and reports each clip's state to a ComposeResultListener. play
 * toggles: a second play of the current url stops it, and otherwise the previous clip is stopped
 * and the new one starts. Local URIs start at once, while http and https paths go to a
 * FileFetchTask on a single background thread. A generation counter, raised by each play, stop and
 * fail, lets isCurrent drop callbacks from replaced requests. Downloads are cached per mediaId
 * under a SHA-256 file name with size and age limits, and each new download prunes the whole voice
 * cache.
 */
package app.ui;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.chat2.Helpers;
import app.chat2.NamedThreadFactory;

import app.chat2.ArgChecks;
import app.util.FileComparator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class AudioPlayer2 {
    /**
     * The 100 MiB cap per file is checked against both the declared content length and the bytes
     * actually read.
     */
    private static final int MAX_BYTES = 100 * 1024 * 1024;
    /**
     * A cached clip older than one day is downloaded again and is removed by pruneCache.
     */
    public static final long MAX_CACHE_AGE_MS = TimeUnit.DAYS.toMillis(1);
    /**
     * Total size allowed for all cached clips, 64 MiB, enforced by pruneCache.
     */
    private static final long CACHE_BUDGET_BYTES = 64L * 1024L * 1024L;
    public static final AudioAttributes VOICE_ATTRIBUTES =
            new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

    /**
     * Walks subdirectories recursively and keeps only .m4a and .wav files; a directory whose
     * listing returns null is skipped.
     */
    public static void collectAudioFiles(File directory, ArrayList<File> output) {
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectAudioFiles(child, output);
            } else if (child.getName().endsWith(".m4a")
                    || child.getName().endsWith(".wav")) {
                output.add(child);
            }
        }
    }

    /**
     * Runs two passes over the files in the order FileComparator(24) gives: first every file at
     * least a day old is deleted, then files are deleted in order until the total is within
     * budget. For example, 80 MiB left after the age pass means deleting files until at most 64
     * MiB remain. The keep file is never deleted.
     */
    public static void pruneCache(File cacheDirectory, File keep) {
        ArrayList<File> files = new ArrayList<>();
        collectAudioFiles(cacheDirectory, files);
        File[] ordered = files.toArray(new File[0]);
        Arrays.sort(ordered, new FileComparator(24));
        long total = 0L;
        // The total includes the keep file, so it counts toward the budget even though it is never
        // removed.
        for (File file : ordered) {
            total += file.length();
        }
        long now = System.currentTimeMillis();
        for (File file : ordered) {
            if (!file.equals(keep)
                    && now - file.lastModified() >= MAX_CACHE_AGE_MS) {
                long length = file.length();
                // Only a successful delete reduces the total; a file that could not be deleted
                // still counts.
                if (file.delete()) {
                    total -= length;
                }
            }
        }
        for (File file : ordered) {
            if (total <= CACHE_BUDGET_BYTES) {
                break;
            }
            // isFile skips files already removed in the age pass.
            if (!file.equals(keep) && file.isFile()) {
                long length = file.length();
                if (file.delete()) {
                    total -= length;
                }
            }
        }
    }

    public final Context context;
    public final ComposeResultListener listener;
    public final ExecutorService executor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory(12));
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final AudioManager audioManager;
    public final AudioFocusListener focusListener =
            new AudioFocusListener(this);
    /**
     * Holds the connection of a running download so stop, called from another thread, can
     * disconnect it and end the blocked read.
     */
    public final AtomicReference<HttpURLConnection> connectionRef =
            new AtomicReference<>();
    public MediaPlayer player;
    public AudioFocusRequest audioFocusRequest;
    public String currentUrl;
    public int generation;

    public AudioPlayer2(Context context, ComposeResultListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        // The audio manager may be null; stop and fail check for that before touching audio focus.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void play(String url, String path, String mediaId) {
        // A second play of the same url stops playback and notifies state 3, with no restart.
        if (url.equals(currentUrl)) {
            stop(true);
            return;
        }
        // The previous clip is stopped without a notification; the listener then gets state 1 for
        // the new url.
        stop(false);
        currentUrl = url;
        // The generation captured here stays current only until the next play, stop or fail, and
        // every async step checks it.
        int current = ++generation;
        listener.updateSelection(1, url);
        Uri uri = Uri.parse(path);
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            executor.execute(new FileFetchTask(
                    this, path, mediaId, current, url));
        } else {
            startPlayback(current, url, uri);
        }
    }

    public void stop(boolean notify) {
        String selected = currentUrl;
        currentUrl = null;
        // The generation is raised before release, so late callbacks from the old player or
        // download fail isCurrent.
        generation++;
        MediaPlayer active = player;
        player = null;
        if (active != null) {
            try {
                // stop can throw IllegalStateException in some player states; it is ignored so
                // release still runs.
                active.stop();
            } catch (IllegalStateException ignored) {
            }
            active.release();
        }
        if (audioManager != null) {
            // API 26 and later use the stored AudioFocusRequest; older versions abandon focus
            // through the listener.
            if (Build.VERSION.SDK_INT >= 26) {
                if (audioFocusRequest != null) {
                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
                    audioFocusRequest = null;
                }
            } else {
                audioManager.abandonAudioFocus(focusListener);
            }
        }
        // getAndSet hands the connection to exactly one caller, so it is taken and cleared in one
        // step.
        HttpURLConnection connection = connectionRef.getAndSet(null);
        if (connection != null) {
            connection.disconnect();
        }
        if (notify && selected != null) {
            listener.updateSelection(3, selected);
        }
    }

    public File fetchVoiceFile(String uri, String mediaId) throws IOException {
        // Each mediaId gets its own subdirectory, while pruneCache runs on the shared parent and
        // covers every mediaId.
        File base = new File(context.getCacheDir(),
                ArgChecks.concat("melnobex/voice-playback/", mediaId));
        if (!base.isDirectory() && !base.mkdirs()) {
            throw new IOException("Unable to create voice cache directory");
        }
        String path = Uri.parse(uri).getPath();
        // The extension is .wav only when the URL path ends in .wav, case-insensitive; otherwise
        // .m4a.
        String extension = path != null && path.toLowerCase(Locale.ROOT).endsWith(".wav")
                ? ".wav" : ".m4a";
        String hash;
        try {
            // The 32-byte SHA-256 of the URI becomes a 64-character lowercase hex name, so the
            // same URI always maps to the same cache file.
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(uri.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte value : bytes) {
                builder.append(String.format(Locale.US, "%02x", value));
            }
            hash = builder.toString();
        } catch (NoSuchAlgorithmException falliable) {
            throw new AssertionError(falliable);
        }
        File output = new File(base, Helpers.concat(new StringBuilder(), hash, extension));
        // A cache hit needs a non-empty file within the cap and younger than a day; touching
        // lastModified restarts its one-day age.
        if (output.isFile() && output.length() > 0
                && output.length() <= MAX_BYTES
                && System.currentTimeMillis() - output.lastModified()
                < MAX_CACHE_AGE_MS) {
            output.setLastModified(System.currentTimeMillis());
            return output;
        }
        // Data is written to a .part file and renamed only when complete, so a partial download
        // never passes the cache check above.
        File temporary = new File(base, output.getName() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connectionRef.set(connection);
        try {
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(30_000);
            connection.setRequestProperty("Accept", "audio/mp4,audio/*;q=0.8");
            connection.setRequestProperty("Cache-Control", "no-store");
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("Voice download failed");
            }
            // An unknown length of -1 passes this check; the read loop still enforces the cap.
            if (connection.getContentLength() > MAX_BYTES) {
                throw new IOException("Voice file is too large");
            }
            long total = 0;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output2 = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    if (total > MAX_BYTES) {
                        throw new IOException("Voice file is too large");
                    }
                    output2.write(buffer, 0, read);
                }
                // The data is synced to disk before the rename that publishes it.
                output2.getFD().sync();
            }
            if (total < 1) {
                throw new IOException("Voice file is empty");
            }
            // An old output file is deleted first so the rename has a free target.
            if (output.exists() && !output.delete()) {
                throw new IOException("Voice cache is busy");
            }
            if (!temporary.renameTo(output)) {
                throw new IOException("Unable to publish voice cache");
            }
            pruneCache(base.getParentFile(), output);
            return output;
        } finally {
            connection.disconnect();
            // The reference is cleared only if it still holds this connection; if stop or another
            // fetch has replaced it, the loop exits and leaves it alone.
            while (!connectionRef.compareAndSet(connection, null)) {
                if (connectionRef.get() != connection) {
                    break;
                }
            }
            // On success the .part file was renamed away; on failure this removes the partial
            // data.
            if (temporary.exists()) {
                temporary.delete();
            }
        }
    }

    /**
     * Ends playback like stop but only for the current request: the player is released without
     * stop, no connection is disconnected, and the given state is always reported.
     */
    public void fail(int current, int state, String url) {
        if (!isCurrent(current, url)) {
            return;
        }
        currentUrl = null;
        generation++;
        MediaPlayer active = player;
        player = null;
        if (active != null) {
            active.release();
        }
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT >= 26) {
                if (audioFocusRequest != null) {
                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
                    audioFocusRequest = null;
                }
            } else {
                audioManager.abandonAudioFocus(focusListener);
            }
        }
        listener.updateSelection(state, url);
    }

    public boolean isCurrent(int current, String url) {
        return current == generation && url.equals(currentUrl);
    }

    /**
     * The player is stored before setup so stop or fail can release it while preparation is still
     * running; each listener gets current and url to check isCurrent.
     */
    public void startPlayback(int current, String url, Uri uri) {
        if (!isCurrent(current, url)) {
            return;
        }
        MediaPlayer candidate = new MediaPlayer();
        player = candidate;
        try {
            candidate.setAudioAttributes(VOICE_ATTRIBUTES);
            candidate.setDataSource(context, uri);
            candidate.setOnPreparedListener(
                    new PlaybackPreparedListener(this, current, url));
            candidate.setOnCompletionListener(
                    new MediaCompletionListener(this, current, url));
            candidate.setOnErrorListener(
                    new MediaErrorListener(this, current, url));
            candidate.prepareAsync();
        } catch (IOException | RuntimeException ignored) {
            // Any setup failure is reported as state 4, provided the request is still current.
            fail(current, 4, url);
        }
    }

}

/*
 * Static file helpers shared across the UI: a main-thread Handler, a single-thread I/O executor, a
 * lock for cache deletion, and routines that delete a flat directory, delete or write the file
 * held by a MediaFiles record, and build an .mp4 file name.
 */
package app.ui;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.chat2.Helpers;

/**
 * Shared file helpers.
 */
public abstract class FileUtils {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

    /**
     * Lock held while deleting a cached file.
     */
    public static final Object lock = new Object();

    /**
     * Deletes only files directly inside dir. A subdirectory or a failed delete returns false at
     * once, leaving dir and the remaining children in place, while earlier children are already
     * gone. A null listFiles result skips straight to deleting dir itself.
     */
    public static boolean deleteRecursively(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() || !child.delete()) return false;
            }
        }
        return dir.delete();
    }

    public static void deleteFileLocked(MediaFiles session) {
        // The isFile check and the delete run under the shared lock, so two callers cannot
        // interleave between them.
        synchronized (lock) {
            if (((File) session.third).isFile()) {
                ((File) session.third).delete();
            }
        }
    }

    /**
     * Writes data to the File in the record's fourth field and syncs it to storage before
     * returning its file Uri. On any exception, a partial file is removed and null is returned.
     */
    public static Uri writeFileUri(MediaFiles record, byte[] data) {
        File dest = (File) record.fourth;
        try (FileOutputStream output = new FileOutputStream(dest)) {
            output.write(data);
            output.getFD().sync();
            return Uri.fromFile(dest);
        } catch (Exception e) {
            if (dest.isFile()) dest.delete();
            return null;
        }
    }

    /**
     * Example: "/x/my "clip".mov" gives getName "my "clip".mov", then stem "my _clip_", then "my
     * _clip_.mp4". A name such as ".mov" has its dot at index 0, so the whole name stays as the
     * stem: ".mov.mp4".
     */
    public static String sanitizeVideoName(String fileName) {
        String name = fileName == null ? "" : new File(fileName).getName();
        int extension = name.lastIndexOf('.');
        String stem = extension > 0 ? name.substring(0, extension) : name;
        stem = stem.replace('\r', '_').replace('\n', '_').replace('"', '_').trim();
        if (stem.isEmpty() || ".".equals(stem) || "..".equals(stem)) stem = "video";
        // Drops one code point at a time from the end until the name fits in 255 UTF-8 bytes, so a
        // surrogate pair is never split.
        while (Helpers.concat2(stem, ".mp4").getBytes(StandardCharsets.UTF_8).length > 255) {
            stem = stem.substring(0, stem.offsetByCodePoints(stem.length(), -1));
        }
        return Helpers.concat2(stem, ".mp4");
    }
}

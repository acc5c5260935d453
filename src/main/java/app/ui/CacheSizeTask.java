package app.ui;

import android.content.Context;

import java.io.File;

/**
 * Background work of the storage screen on the app's cache folders (CacheFiles.cacheDirs): kind 1
 * measures them, kind 2 clears them. Both report the bytes the folders hold afterwards.
 */
public final class CacheSizeTask {
    public final Context context;
    public final int kind;

    public CacheSizeTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    /**
     * Runs off the main thread. Kind 2 first deletes every finished file (CacheFiles.deleteStale with
     * a cut-off of now keeps only partial downloads, .part and .tmp) and the folders left empty.
     */
    public long compute() {
        File[] dirs = CacheFiles.cacheDirs(context);
        if (kind == 2) {
            long now = System.currentTimeMillis();
            for (File dir : dirs) {
                CacheFiles.deleteStale(dir, now);
            }
        }
        return totalSize(context);
    }

    /**
     * Bytes held by the cache folders now; the profile page shows it next to the storage row.
     */
    public static long totalSize(Context context) {
        long total = 0L;
        for (File dir : CacheFiles.cacheDirs(context)) {
            total += CacheFiles.directorySize(dir);
        }
        return total;
    }
}

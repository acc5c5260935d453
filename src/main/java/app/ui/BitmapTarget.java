package app.ui;

import android.graphics.Bitmap;

public final class BitmapTarget {
    public BitmapCallback request;
    public ThumbnailLoader cacheEntry;

    public static void deliver(BitmapTarget t, Bitmap b) {
        BitmapCallback r;
        // Both fields are cleared under the shared lock, so deliver and cancel never both act on
        // one request.
        synchronized (ImageCache.MEMORY_LOCK) {
            r = t.request;
            t.request = null;
            t.cacheEntry = null;
        }
        // The callback runs outside the lock; after cancel, request is null and nothing is
        // delivered.
        if (r != null) r.onBitmap(b);
    }

    public final void cancel() {
        ThumbnailLoader e;
        synchronized (ImageCache.MEMORY_LOCK) {
            request = null;
            e = cacheEntry;
            cacheEntry = null;
            if (e == null) return;
            e.pending.remove(this);
            // The load is dropped only when no other target waits on it and the executor's remove
            // succeeds.
            if (e.pending.isEmpty() && ImageCache.EXECUTOR.remove(e)) {
                ImageCache.pendingLoads.remove(e.request);
            }
        }
    }
}

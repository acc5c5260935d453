/*
 * LRU cache of bitmaps whose capacity is measured in kilobytes, because sizeOf reports each
 * entry's size in KB.
 */
package app.auth;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache extends LruCache {
    public final int kind;

    public BitmapCache(int maxSize, int kind) {
        super(maxSize);
        this.kind = kind;
    }

    // Size in kilobytes, at least 1.
    @Override
    public final int sizeOf(Object key, Object value) {
        switch (this.kind) {
            case 0:
                // For example, a 100x100 ARGB_8888 bitmap is 40000 bytes and counts as 39.
                // Anything under 1024 bytes still counts as 1, so the number of tiny entries stays
                // bounded.
                return Math.max(1, ((Bitmap) value).getByteCount() / 1024);
            default:
                return Math.max(1, ((Bitmap) value).getByteCount() / 1024);
        }
    }
}

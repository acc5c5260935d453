/*
 * Loads one image request. It fetches the bytes through ImageCache.fetchOnce, decodes them
 * downsampled to about the requested size, rotates them by their EXIF orientation, and stores the
 * bitmap in the shared memory cache. Callbacks waiting on the request are gathered in pending.
 * Under ImageCache.MEMORY_LOCK, the load is removed from pendingLoads and that list is drained;
 * the callbacks are then posted to the main handler with the bitmap, or with null if nothing could
 * be fetched or decoded.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;

import app.chat2.DispatchTask3;

public final class ThumbnailLoader implements Runnable {
        /**
         * Holds callbacks waiting for this load; run reads and clears them under
         * ImageCache.MEMORY_LOCK.
         */
        public final ArrayList pending = new ArrayList();
        public final Context context;
        public final String cacheScopeKey;
        public final ImageKey request;

        public ThumbnailLoader(Context context, String cacheScopeKey, ImageKey request) {
            this.context = context;
            this.cacheScopeKey = cacheScopeKey;
            this.request = request;
        }

        @Override
        public final void run() {
            DecodedImage cached = ImageCache.fetchOnce(context, request.name, cacheScopeKey, request.maxBytes);
            int requestedSize = request.size;
            Bitmap decoded = null;
            if (cached != null) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // This first pass reads only the width and height, allocating no pixels.
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(cached.data, 0, cached.data.length, bounds);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                int longSide = Math.max(bounds.outWidth, bounds.outHeight);
                // The sample size doubles until the long side fits the requested size: a 4000px
                // image at size 500 goes 1, 2, 4, 8 and stops at 8, since 4000/8 = 500. A size of
                // 0 or less is treated as 1, and unreadable bounds leave outWidth at -1, so the
                // loop does not run.
                while (longSide / options.inSampleSize > Math.max(1, requestedSize)) {
                    options.inSampleSize *= 2;
                }
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                try {
                    decoded = BitmapFactory.decodeByteArray(
                            cached.data, 0, cached.data.length, options);
                    int degrees = ImageCache.readExifOrientation(cached.data);
                    decoded = ImageCache.rotateBitmap(decoded, degrees);
                } catch (OutOfMemoryError ignored) {
                    decoded = null;
                }
            }
            Bitmap result = decoded;
            ArrayList callbacks;
            synchronized (ImageCache.MEMORY_LOCK) {
                if (decoded != null) {
                    ImageCache.memoryCache.put(request, decoded);
                }
                ImageCache.pendingLoads.remove(request);
                // Copying and clearing inside the lock hands every callback registered so far to
                // this one dispatch; the dispatch itself runs on the main handler, outside the
                // lock.
                callbacks = new ArrayList(pending);
                pending.clear();
            }
            ImageCache.MAIN_HANDLER.post(new DispatchTask3(callbacks, 15, result));
        }
}

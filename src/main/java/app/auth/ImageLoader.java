/*
 * Shared image-loading resources: a main-thread handler, a two-thread pool, and a bitmap cache of
 * 8192 units. Since BitmapCache counts in kilobytes, the cache holds about 8 MB of pixels.
 */
package app.auth;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ImageLoader {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final ExecutorService executor = Executors.newFixedThreadPool(2);
    public static final BitmapCache cache = new BitmapCache(8192, 0);

}

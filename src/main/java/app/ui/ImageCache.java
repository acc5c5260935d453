package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads message images, previews and avatars: a memory cache of decoded bitmaps, one pending load
 * per key, a disk cache of the fetched bytes and a short list of URLs the server reported missing.
 * Callbacks always run on the main thread.
 */
public abstract class ImageCache {
    /** Guards memoryCache, pendingLoads, missingKeys, entries and the BitmapTarget fields. */
    public static final Object MEMORY_LOCK = new Object();
    /** Posts deliveries to the main thread. */
    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static final AtomicInteger THREAD_COUNT = new AtomicInteger();
    /** Runs ThumbnailLoaders; a queued loader can be removed again when every target cancels. */
    public static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(3, 3, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), runnable -> {
                Thread thread = new Thread(runnable, "popo-image-" + THREAD_COUNT.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });
    /** Decoded bitmaps by key, sized by their byte count (an eighth of the heap). */
    public static final LruCache<ImageKey, Bitmap> memoryCache =
            new LruCache<ImageKey, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8L)) {
                @Override
                protected int sizeOf(ImageKey key, Bitmap value) {
                    return value.getByteCount();
                }
            };
    /** Loads queued or running, by key, so equal requests wait on one loader. */
    public static final HashMap<ImageKey, ThumbnailLoader> pendingLoads = new HashMap<>();
    /** Disk keys the server answered 403, 404 or 410 for (oldest first, at most 256). */
    public static final LinkedHashMap<String, Boolean> missingKeys = new LinkedHashMap<>();
    /** Fetches in flight by normalized URL, so sizes of one URL share a single download. */
    public static final HashMap<String, FutureTask<Object>> entries = new HashMap<>();
    /** Folder under the cache dir holding the fetched image bytes. */
    public static final String DISK_DIR = "melnobex-message-images";

    static {
        EXECUTOR.allowCoreThreadTimeOut(true);
    }

    /**
     * Starts loading url decoded to at most maxPx on its long side, reading at most maxBytes, and
     * returns the handle that cancels delivery. The callback gets the bitmap, or null when the
     * image can't be had, always later on the main thread.
     */
    public static BitmapTarget loadImage(Context context, String url, int maxPx, int maxBytes, BitmapCallback callback) {
        BitmapTarget target = new BitmapTarget();
        target.request = callback;
        String name = url == null ? "" : normalizeKey(url);
        if (name.isEmpty()) {
            MAIN_HANDLER.post(new app.chat2.MainThreadTask(4, target));
            return target;
        }
        ImageKey key = new ImageKey(maxPx, name, maxBytes);
        synchronized (MEMORY_LOCK) {
            Bitmap cached = memoryCache.get(key);
            if (cached != null && !cached.isRecycled()) {
                MAIN_HANDLER.post(new BitmapDeliveryTask(target, cached, 0));
                return target;
            }
            ThumbnailLoader loader = pendingLoads.get(key);
            if (loader == null) {
                loader = new ThumbnailLoader(context.getApplicationContext(), buildCacheKey(name), key);
                pendingLoads.put(key, loader);
                EXECUTOR.execute(loader);
            }
            loader.pending.add(target);
            target.cacheEntry = loader;
        }
        return target;
    }

    /** The URL as used for keys: trimmed, without a fragment (never sent to the server). */
    public static String normalizeKey(String url) {
        String trimmed = url.trim();
        int hash = trimmed.indexOf('#');
        return hash >= 0 ? trimmed.substring(0, hash) : trimmed;
    }

    /** Disk-cache and missing-list key of url: the SHA-256 of its normalized form, in hex. */
    public static String buildCacheKey(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(normalizeKey(url).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the server reported the image of this disk key missing. */
    public static boolean isFailed(String key) {
        synchronized (MEMORY_LOCK) {
            return missingKeys.containsKey(key);
        }
    }

    /**
     * Fetches url once for every caller asking at the same time (the first runs the fetch, the
     * others wait for its result). A key on the missing list gives null without a request.
     */
    public static DecodedImage fetchOnce(Context context, String url, String key, int maxBytes) {
        if (isFailed(key)) {
            return null;
        }
        String entryKey = normalizeKey(url);
        FutureTask<Object> task;
        boolean owner = false;
        synchronized (MEMORY_LOCK) {
            task = entries.get(entryKey);
            if (task == null) {
                task = new FutureTask<Object>(new ImageFetchTask(context, maxBytes, url, key));
                entries.put(entryKey, task);
                owner = true;
            }
        }
        try {
            if (owner) {
                task.run();
            }
            return (DecodedImage) task.get();
        } catch (ExecutionException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            if (owner) {
                synchronized (MEMORY_LOCK) {
                    if (entries.get(entryKey) == task) {
                        entries.remove(entryKey);
                    }
                }
            }
        }
    }

    /** Fetches url (disk cache, then the source) on the calling thread; null when it fails. */
    public static DecodedImage load(Context context, int maxBytes, String url, String key) {
        try {
            return (DecodedImage) new ImageFetchTask(context, maxBytes, url, key).call();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Wraps bytes that hold a JPEG, PNG, GIF or WebP image of a positive size with their content
     * type; anything else (or null) gives null.
     */
    public static DecodedImage parseImage(byte[] data) {
        if (data == null || data.length < 12) {
            return null;
        }
        String type;
        if ((data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8 && (data[2] & 0xFF) == 0xFF) {
            type = "image/jpeg";
        } else if ((data[0] & 0xFF) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            type = "image/png";
        } else if (data[0] == 'G' && data[1] == 'I' && data[2] == 'F' && data[3] == '8') {
            type = "image/gif";
        } else if (data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F'
                && data[8] == 'W' && data[9] == 'E' && data[10] == 'B' && data[11] == 'P') {
            type = "image/webp";
        } else {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        return new DecodedImage(type, data);
    }

    /** Reads the whole stream, failing once it holds more than maxBytes. */
    public static byte[] readLimited(InputStream stream, int maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int total = 0;
        int read;
        while ((read = stream.read(buffer)) != -1) {
            total += read;
            if (total > maxBytes) {
                throw new IOException("Image larger than " + maxBytes + " bytes");
            }
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static File diskFile(Context context, String key) {
        return new File(new File(context.getCacheDir(), DISK_DIR), key);
    }

    /** Cached bytes of key, or null when absent, unreadable or larger than maxBytes. */
    public static byte[] readDiskCache(Context context, String key, int maxBytes) {
        File file = diskFile(context, key);
        if (!file.isFile() || file.length() > maxBytes) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return readLimited(in, maxBytes);
        } catch (IOException e) {
            return null;
        }
    }

    /** Stores bytes under key, through a temp file so a reader never sees half a file. */
    public static void writeDiskCache(Context context, String key, byte[] data) {
        File file = diskFile(context, key);
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        File temp = new File(dir, key + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(data);
        } catch (IOException e) {
            temp.delete();
            return;
        }
        if (!temp.renameTo(file)) {
            temp.delete();
        }
    }

    /** Drops the cached bytes of key. */
    public static void deleteDiskCache(Context context, String key) {
        diskFile(context, key).delete();
    }

    /** Clockwise rotation the image's EXIF orientation asks for (0, 90, 180 or 270). */
    public static int readExifOrientation(byte[] data) {
        try {
            return new ExifInterface(new ByteArrayInputStream(data)).getRotationDegrees();
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /** bitmap turned by degrees clockwise (the same bitmap for 0 or null). */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }
}

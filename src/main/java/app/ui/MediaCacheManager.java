/*
 * Shared downloader and disk cache keyed by request digest, with one DownloadEntry per digest in
 * entries, whose monitor guards every entry field. Callers register through addListener, then call
 * start or cancel. Each state change builds a new DownloadState under the lock, and
 * notifyListeners posts that state with a copy of the listeners to the main thread. Background
 * downloads are submitted by start with a generation number, and the mark methods drop reports
 * whose generation no longer equals retryCount or whose entry was cancelled. Disk use is bounded
 * by trimCache and ensureSpace, and scheduleCleanup throttles background cleanup.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.auth.CallbackTask;
import app.chat2.DispatchTask3;
import app.chat2.MainThreadTask;
import app.chat2.RecallEvent;
import app.util.FileComparator;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * 媒体/文件下载缓存：文件保存在 {@code cacheDir/melnobex/files/<id>/<name>}，下载中的文件以 {@code .part} 结尾。
 *
 * <p>按 id 记录每个下载的状态（1 空闲、2 下载中、3 就绪、4 失败）与监听器，并在主线程上分发状态变化；
 * 按保留期、总量与文件数上限以及磁盘余量清理缓存。
 */
public final class MediaCacheManager {

    /** 缓存文件的最长保留时间。 */
    public static final long MAX_AGE = TimeUnit.DAYS.toMillis(1);
    /** 两次后台清理之间的最小间隔。 */
    public static final long CLEANUP_INTERVAL = TimeUnit.DAYS.toMillis(1);

    /** 内存中下载条目数的上限；达到时淘汰无监听器且不在下载中的条目。 */
    private static final int MAX_DOWNLOAD_ENTRIES = 128;

    private static final long MB = 1024L * 1024L;

    /** 在所需字节之外额外保留的磁盘空间。 */
    private static final long DISK_RESERVE = 8 * MB;
    /**
     * Total byte budget enforced by the second pass of trimCache: 768 MiB, which is 805,306,368
     * bytes.
     */
    private static final long MAX_MEDIA_CACHE = 768 * MB;
    /**
     * Volatile so the unlocked null check in get sees a fully built instance published by another
     * thread.
     */
    public static volatile MediaCacheManager instance;

    /**
     * Application context rather than the caller's, so this process-wide singleton does not keep
     * an activity alive.
     */
    public final Context appContext;
    /** 上次安排后台清理的时间。 */
    public long lastCleanupMs;
    /**
     * Every listener callback from notifyListeners is posted here, so listeners always run on the
     * main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Downloads, expired-file deletion and periodic cleanup all share these two worker threads.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Keyed by request.digest. The map's own monitor is the lock for the map and for each entry's
     * state, listeners, retryCount, cancelled, connection and future.
     */
    public final HashMap<String, DownloadEntry> entries = new HashMap<>();

    public MediaCacheManager(@NonNull Context context) {
        this.appContext = context.getApplicationContext();
        // Construction therefore always queues a cleanup, because lastCleanupMs is still 0.
        scheduleCleanup();
    }

    /**
     * Double-checked creation of the singleton. scheduleCleanup also runs on every call, so a
     * long-lived process cleans again once CLEANUP_INTERVAL has passed.
     */
    public static @NonNull MediaCacheManager get(@NonNull Context context) {
        if (instance == null) {
            synchronized (MediaCacheManager.class) {
                if (instance == null) instance = new MediaCacheManager(context);
            }
        }
        instance.scheduleCleanup();
        return instance;
    }

    public static void collectFiles(File directory, java.util.ArrayList<File> files) {
        // listFiles returns null for a missing or unreadable directory, which ends this branch
        // quietly.
        File[] children = directory.listFiles(); if (children == null) return;
        for (File child : children) {
            // Recurses into the per-digest subdirectories. It leaves out .part files, so downloads
            // in progress are never counted or deleted by the trimming code.
            if (child.isDirectory()) collectFiles(child, files); else if (child.isFile() && !child.getName().endsWith(".part")) files.add(child);
        }
    }
    public static void deleteIfEmpty(@Nullable File directory) {
        // Removes a per-digest directory once its last file is gone. A null list from an
        // unreadable directory leaves it in place.
        if (directory == null) return; String[] children = directory.list();
        if (children != null && children.length == 0) directory.delete();
    }
    public static void deleteFile(File file) { if (file.exists()) file.delete(); }
    /**
     * A reserve of 0 or less always passes. Unknown usable space (0) is treated as enough.
     * Otherwise the usable space must cover reserve plus 8 MiB: a 10 MiB request needs at least 18
     * MiB free.
     */
    public static boolean hasSpace(File target, long reserve) { if (reserve <= 0) return true; long free = target.getUsableSpace(); return free <= 0 || free >= reserve + DISK_RESERVE; }

    /** 注册监听器并立即回调当前状态。 */
    public final void addListener(RecallEvent request, SessionListener listener) {
        // The state is captured under the lock, but the callback runs after the lock is released,
        // so a listener may call back into this class without holding entries.
        DownloadState state;
        synchronized (entries) {
            DownloadEntry entry = getOrCreateEntry(request);
            entry.listeners.add(listener);
            state = refreshState(entry);
        }
        listener.onSession(state);
    }

    public final File fileFor(RecallEvent request) {
        // The digest names the subdirectory and the target names the file inside it.
        return resolveInCache((String) request.digest, (String) request.target);
    }

    private File resolveInCache(String fileId, String name) {
        File base = new File(appContext.getCacheDir(), "melnobex/files");
        File file = new File(new File(base, fileId), name);
        try {
            // The separator is appended so that a sibling such as files2 does not pass the prefix
            // test. Canonical paths resolve names like ../x, so a target or digest that leaves the
            // base directory is rejected.
            String basePath = base.getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(basePath)) {
                return file;
            }
        } catch (IOException ignored) {
        }
        // An IOException from canonicalisation also ends here, so the caller gets either a path
        // inside the cache or an exception.
        throw new IllegalArgumentException("invalid cache file path");
    }

    /** 取消进行中的下载，删除部分文件并回到空闲状态。 */
    public final void cancel(RecallEvent request) {
        DownloadEntry entry;
        synchronized (entries) {
            entry = entries.get((String) request.digest);
            // Only a running download (state 2) can be cancelled. An idle, ready or failed entry
            // is left unchanged.
            if (entry == null || entry.state.kind != 2) {
                return;
            }
            entry.cancelled = true;
            // Bumping retryCount makes the running task's generation stale, so isCurrent rejects
            // every later mark call from that task even if disconnect or interrupt arrives late.
            entry.retryCount++;
            HttpURLConnection connection = entry.connection;
            if (connection != null) {
                connection.disconnect();
            }
            Future<?> future = entry.future;
            if (future != null) {
                future.cancel(true);
            }
            // The partial file sits beside the final one with .part added, and it is removed so a
            // later start begins from zero.
            deleteFile(resolveInCache((String) request.digest, (String) request.target + ".part"));
            entry.state = new DownloadState(1, 0, 0L, request.updatedAt, true);
        }
        notifyListeners(entry);
    }

    /** 确保 {@code target} 所在磁盘有 {@code bytes} 可用；必要时先常规清理，再删除 5 分钟前写入的缓存文件。 */
    public final boolean ensureSpace(File target, long bytes) {
        if (hasSpace(target, bytes)) {
            return true;
        }
        // Stage one is the regular trim by age, size and count. Stage two below deletes older
        // files one at a time and stops as soon as enough space is free.
        trimCache(null);
        if (hasSpace(target, bytes)) {
            return true;
        }
        ArrayList<File> files = new ArrayList<>();
        collectFiles(new File(appContext.getCacheDir(), "melnobex/files"), files);
        Collections.sort(files, new FileComparator(22));
        // Files written in the last five minutes are kept, so a download that has just finished is
        // not removed to make room.
        long cutoff = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5L);
        for (File file : files) {
            if (file.lastModified() >= cutoff) {
                continue;
            }
            if (file.delete()) {
                // Only a successful delete can leave the digest directory empty, so the cleanup is
                // tied to it.
                deleteIfEmpty(file.getParentFile());
            }
            if (hasSpace(target, bytes)) {
                return true;
            }
        }
        return hasSpace(target, bytes);
    }

    /**
     * Callers must hold the entries lock, as addListener and start do. The lock is not taken here.
     */
    public final DownloadEntry getOrCreateEntry(RecallEvent request) {
        DownloadEntry entry = entries.get((String) request.digest);
        if (entry == null) {
            // Eviction removes idle entries with no listeners until the map is below 128. If every
            // entry is listened to or downloading, none is removed and the map grows past the cap.
            if (entries.size() >= MAX_DOWNLOAD_ENTRIES) {
                Iterator<Map.Entry<String, DownloadEntry>> iterator = entries.entrySet().iterator();
                while (iterator.hasNext() && entries.size() >= MAX_DOWNLOAD_ENTRIES) {
                    DownloadEntry value = iterator.next().getValue();
                    if (value.listeners.isEmpty() && value.state.kind != 2) {
                        iterator.remove();
                    }
                }
            }
            File file = fileFor(request);
            // A new entry starts as ready (3) with the file's length as both counters when the
            // file is on disk, and otherwise as idle (1).
            entry = new DownloadEntry(request,
                    file.isFile() ? new DownloadState(3, 0, file.length(), file.length(), false)
                    : new DownloadState(1, 0, 0L, request.updatedAt, false));
            entries.put((String) request.digest, entry);
        }
        return entry;
    }

    public final void markFailed(DownloadEntry entry, int generation, int error) {
        synchronized (entries) {
            if (!isCurrent(entry, generation)) {
                return;
            }
            DownloadState state = entry.state;
            // The failure keeps the progress counters reached so far, so a listener can still show
            // how far the download got.
            entry.state = new DownloadState(4, error, state.downloadedBytes, state.totalBytes, false);
        }
        notifyListeners(entry);
    }

    public final void markDone(DownloadEntry entry, int generation, long bytes, long total) {
        synchronized (entries) {
            if (!isCurrent(entry, generation)) {
                return;
            }
            // A total of 0 or less means the size was not known, so the byte count is used. For
            // example, bytes 5000 with total -1 gives 5000 of 5000.
            entry.state = new DownloadState(3, 0, bytes, total > 0L ? total : bytes, false);
        }
        notifyListeners(entry);
    }

    /** 该下载仍是条目上最新的一次且未被取消。 */
    public final boolean isCurrent(DownloadEntry entry, int generation) {
        // Re-entering the monitor is allowed in Java, so the mark methods can call this while
        // already holding entries.
        synchronized (entries) {
            return entry.retryCount == generation && !entry.cancelled;
        }
    }

    public final void notifyListeners(DownloadEntry entry) {
        DownloadState state;
        ArrayList<SessionListener> listeners;
        synchronized (entries) {
            state = entry.state;
            // The listeners are copied under the lock so that adding or removing a listener during
            // dispatch cannot change the list being iterated.
            listeners = new ArrayList<>(entry.listeners);
        }
        mainHandler.post(new DispatchTask3(listeners, 19, state));
    }

    public final void markDownloading(DownloadEntry entry, int generation, long downloaded, long total) {
        synchronized (entries) {
            if (!isCurrent(entry, generation)) {
                return;
            }
            // Each progress report replaces the whole state. Updates from a stale generation were
            // already rejected above.
            entry.state = new DownloadState(2, 0, downloaded, total, false);
        }
        notifyListeners(entry);
    }

    /** 依据磁盘上的文件校正条目状态；过期文件在后台删除，仍有效的文件刷新修改时间。 */
    public final DownloadState refreshState(DownloadEntry entry) {
        DownloadState state = entry.state;
        // A running download has no finished file yet, so checking the disk now would wrongly
        // reset it to idle.
        if (state.kind == 2) {
            return state;
        }
        RecallEvent request = entry.client;
        File file = fileFor(request);
        if (file.isFile()) {
            if (System.currentTimeMillis() - file.lastModified() >= MAX_AGE) {
                entry.state = new DownloadState(1, 0, 0L, request.updatedAt, false);
                executor.execute(new MainThreadTask(7, file));
                return entry.state;
            }
            file.setLastModified(System.currentTimeMillis());
            entry.state = new DownloadState(3, 0, file.length(), file.length(), false);
        } else if (entry.state.kind == 3) {
            entry.state = new DownloadState(1, 0, 0L, request.updatedAt, false);
        }
        return entry.state;
    }

    public final void removeListener(RecallEvent request, SessionListener listener) {
        synchronized (entries) {
            DownloadEntry entry = entries.get((String) request.digest);
            if (entry != null) {
                // The entry stays in the map, but once it has no listeners and is not downloading,
                // getOrCreateEntry may evict it.
                entry.listeners.remove(listener);
            }
        }
    }

    /** 距上次清理超过 {@link #CLEANUP_INTERVAL} 时在后台清理缓存。 */
    public final void scheduleCleanup() {
        long now = System.currentTimeMillis();
        synchronized (entries) {
            // Checking and updating the timestamp inside one lock means concurrent callers queue
            // at most one cleanup per interval.
            if (now - lastCleanupMs < CLEANUP_INTERVAL) {
                return;
            }
            lastCleanupMs = now;
        }
        executor.execute(new MainThreadTask(6, this));
    }

    /** 开始下载，已就绪或正在下载时不做任何事。 */
    public final void start(RecallEvent request) {
        DownloadEntry entry;
        synchronized (entries) {
            entry = getOrCreateEntry(request);
            // refreshState runs first so that an expired or deleted file is noticed and the
            // download is retried instead of being skipped.
            int kind = refreshState(entry).kind;
            if (kind == 3 || kind == 2) {
                return;
            }
            // The new generation is passed to the task, so its reports match only while no cancel
            // or newer start has bumped retryCount.
            int generation = ++entry.retryCount;
            entry.cancelled = false;
            entry.state = new DownloadState(2, 0, 0L, request.updatedAt, false);
            // The future is kept so that cancel can interrupt the task.
            entry.future = executor.submit(new CallbackTask(this, entry, generation, 5));
        }
        notifyListeners(entry);
    }

    /**
     * 删除超过 {@link #MAX_AGE} 的缓存文件；若总量仍超过 {@link #MAX_MEDIA_CACHE} 或文件数超过 512，继续删除直到满足。
     * {@code keep} 不会被删除。
     */
    public final void trimCache(@Nullable File keep) {
        ArrayList<File> files = new ArrayList<>();
        collectFiles(new File(appContext.getCacheDir(), "melnobex/files"), files);
        // The total includes files the first pass will delete. Their lengths are subtracted as
        // each delete succeeds.
        long totalBytes = 0L;
        for (File file : files) {
            totalBytes += file.length();
        }
        Collections.sort(files, new FileComparator(23));
        int count = files.size();
        long now = System.currentTimeMillis();
        for (File file : files) {
            if (!file.equals(keep) && now - file.lastModified() >= MAX_AGE) {
                long length = file.length();
                if (file.delete()) {
                    totalBytes -= length;
                    // count starts at the number of collected files and drops only on successful
                    // deletes, so the 512 limit reflects what is actually left.
                    count--;
                    deleteIfEmpty(file.getParentFile());
                }
            }
        }
        for (File file : files) {
            // Files already removed in the first pass fail isFile and are skipped. For example,
            // with 600 fresh files totalling 500 MiB, this loop deletes the first 88 in sorted
            // order, and then both limits hold.
            if (totalBytes <= MAX_MEDIA_CACHE && count <= 512 || file.equals(keep) || !file.isFile()) {
                continue;
            }
            long length = file.length();
            if (file.delete()) {
                totalBytes -= length;
                count--;
                deleteIfEmpty(file.getParentFile());
            }
        }
    }
}

package app.ui;

/**
 * One snapshot of a file download (MediaCacheManager), handed to every SessionListener when it
 * changes: kind 1 idle, 2 downloading, 3 ready, 4 failed.
 */
public final class DownloadState {
    public final int kind;
    /** Error code of a failed download (kind 4), else 0. */
    public final int errorCode;
    public final long downloadedBytes;
    /** Total bytes, or 0 or less when the server did not tell. */
    public final long totalBytes;
    /** True when the idle state comes from the user cancelling a download. */
    public final boolean cancelled;

    public DownloadState(int kind, int errorCode, long downloadedBytes, long totalBytes, boolean cancelled) {
        this.kind = kind;
        this.errorCode = errorCode;
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
        this.cancelled = cancelled;
    }

    /**
     * Share of the total downloaded, 0..100, for the progress bar and text; 0 while the total is
     * unknown. For example 512 of 2048 bytes gives 25.
     */
    public final int progressPercent() {
        if (totalBytes <= 0L) {
            return 0;
        }
        return (int) Math.max(0L, Math.min(100L, downloadedBytes * 100L / totalBytes));
    }
}

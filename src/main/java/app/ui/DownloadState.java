package app.ui;

/**
 * One snapshot of a file download (MediaCacheManager), handed to every SessionListener when it
 * changes: kind 1 idle, 2 downloading, 3 ready, 4 failed.
 */
public final class DownloadState {
    public final int kind;
    /** Error code of a failed download (kind 4), else 0. */
    public final int error;
    public final long downloaded;
    /** Total bytes, or 0 or less when the server did not tell. */
    public final long total;
    /** True when the idle state comes from the user cancelling a download. */
    public final boolean cancelled;

    public DownloadState(int kind, int error, long downloaded, long total, boolean cancelled) {
        this.kind = kind;
        this.error = error;
        this.downloaded = downloaded;
        this.total = total;
        this.cancelled = cancelled;
    }

    /**
     * Share of the total downloaded, 0..100, for the progress bar and text; 0 while the total is
     * unknown. For example 512 of 2048 bytes gives 25.
     */
    public final int progressPercent() {
        if (total <= 0L) {
            return 0;
        }
        return (int) Math.max(0L, Math.min(100L, downloaded * 100L / total));
    }
}

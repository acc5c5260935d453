package app.chat2;

/**
 * The server's limit for one media type: the largest upload in bytes and, for voice only, the
 * longest recording in milliseconds (null for the other types).
 */
public final class MediaLimit {
    public final long maxBytes;
    public final Long maxDurationMs;

    public MediaLimit(long maxBytes, Long maxDurationMs) {
        this.maxBytes = maxBytes;
        this.maxDurationMs = maxDurationMs;
    }
}

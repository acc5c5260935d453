package app.playback;

/**
 * Where the video player stands, kept across player release (onStop) and activity recreation:
 * the position to seek to and whether to play once ready. The player's listener updates it.
 */
public final class SavedPlayback {
    public long positionMs;
    public boolean playWhenReady;

    public SavedPlayback(long positionMs, boolean playWhenReady) {
        this.positionMs = positionMs;
        this.playWhenReady = playWhenReady;
    }
}

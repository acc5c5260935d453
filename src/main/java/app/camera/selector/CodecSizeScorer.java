/*
 * Scores a codec by how far the closest resolution it supports for the configured MIME type lies
 * from the requested width and height. A smaller score means a closer match.
 */
package app.camera.selector;

import android.media.MediaCodecInfo;
import android.util.Size;

public final class CodecSizeScorer implements CodecScorer {
    public final String mimeType;
    public final int width;
    public final int height;

    public CodecSizeScorer(String mimeType, int width, int height) {
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
    }

    // Difference in pixel count between the requested and the closest supported resolution.
    @Override
    public final int score(MediaCodecInfo codecInfo) {
        String mimeType = this.mimeType;
        int width = this.width;
        int height = this.height;
        Size size = EncoderSupport.findSupportedResolution(codecInfo, mimeType, width, height);
        // Example: requested 1920x1080 with 1280x720 supported gives |2073600 - 921600| = 1152000.
        // If no resolution is found, the score is Integer.MAX_VALUE, the worst possible.
        return size == null ? Integer.MAX_VALUE : Math.abs((height * width) - (size.getHeight() * size.getWidth()));
    }
}

/*
 * Contract for rating a media codec with a single int score.
 */
package app.camera.selector;

import android.media.MediaCodecInfo;

public interface CodecScorer {
    int score(MediaCodecInfo codecInfo);
}

// Library-only parts of app.ui.ImageLoadCallback (media3-transformer EncoderUtil bitrate range: score(); media3-common ListenerSet.Event: onValue()),
// moved out of the build: the real media3-transformer / media3-common jars hold this code. Lines kept verbatim from the first commit.

// first-commit lines 4-5: imports used only by score()
import android.media.MediaCodecInfo;
import android.util.Range;

// first-commit lines 7-12: imports of the library interfaces and types used only by score() and onValue()

import app.camera.selector.CodecRanges;
import app.camera.selector.CodecScorer;
import app.util.ResultSink;
import app.util.ResultTarget;
import settings.ValueCallback;

// first-commit lines 19-19: class line naming the library interfaces CodecScorer, ValueCallback (now implements ImageCallback only)
public final class ImageLoadCallback implements ImageCallback, CodecScorer, ValueCallback {

// first-commit lines 45-64: score(MediaCodecInfo) and onValue(Object)

    /**
     * The score is how far requestId lies outside the codec's range, and 0 means the value is
     * supported. With range [16, 64] and requestId 100, clamp gives 64 and the score is 36.
     */
    @Override
    public int score(MediaCodecInfo codecInfo) {
        Range range = CodecRanges.rangeFor(codecInfo, (String) target);
        int desired = requestId;
        Integer clamped = (Integer) range.clamp(Integer.valueOf(desired));
        return Math.abs(clamped - desired);
    }

    /**
     * Hands the stored target and requestId to whichever ResultSink arrives.
     */
    @Override
    public void onValue(Object value) {
        ((ResultSink) value).deliver((ResultTarget) target, requestId);
    }

// Library-only parts of app.chat2.ResponseParser (media3-transformer DefaultEncoderFactory bitrate-mode lambda: score(MediaCodecInfo)),
// moved out of the build: the real media3-transformer jar holds this code. Lines kept verbatim from the first commit.

// first-commit lines 3-4: import used only by score()
import android.media.MediaCodecInfo;


// first-commit lines 15-15: import of the library interface (app/camera/selector/CodecScorer.java, itself left out)
import app.camera.selector.CodecScorer;

// first-commit lines 23-23: class line naming the library interface CodecScorer (now implements Fetcher only)
public final class ResponseParser implements Fetcher, CodecScorer {

// first-commit lines 43-49: score(MediaCodecInfo)
    @Override
    public int score(MediaCodecInfo info) {
        return info.getCapabilitiesForType(argument)
                .getEncoderCapabilities()
                .isBitrateModeSupported(1) ? 0 : Integer.MAX_VALUE;
    }


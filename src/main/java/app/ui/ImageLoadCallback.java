package app.ui;

import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.util.Range;
import android.view.View;

import app.camera.selector.CodecRanges;
import app.camera.selector.CodecScorer;
import app.util.ResultSink;
import app.util.ResultTarget;
import settings.ValueCallback;

/**
 * One object serves three callback roles, and requestId and target mean something different in
 * each. Each role casts target to the type it expects, so a mismatched target fails with
 * ClassCastException.
 */
public final class ImageLoadCallback implements ImageCallback, CodecScorer, ValueCallback {
    public final Object target;
    public final int requestId;

    public ImageLoadCallback(int requestId, Object target) {
        this.target = target;
        this.requestId = requestId;
    }

    @Override
    public void onBitmap(Bitmap bitmap) {
        ImagePreviewDialog dialog = (ImagePreviewDialog) target;
        if (dialog.v()) {
            int loadId = dialog.loadId;
            // Ignore results of loads that were superseded by a later one.
            if (requestId == loadId) {
                dialog.loadingBar.setVisibility(View.GONE);
                if (bitmap == null) {
                    dialog.errorLayout.setVisibility(View.VISIBLE);
                } else {
                    dialog.imageLoaded = true;
                    dialog.imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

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
}

package app.tasks;

import android.view.ScaleGestureDetector;

import app.ui.ZoomImageView;

/**
 * Pinch listener chosen by kind: 2 zooms a ZoomImageView about the fingers' focus point, between
 * its fitted size (1) and MAX_ZOOM times that, keeping the image inside the view.
 */
public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    /** Largest zoom of a ZoomImageView, relative to the fitted image. */
    public static final float MAX_ZOOM = 4.0f;
    public final Object view;
    public final int kind;

    public ScaleListener(Object view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        switch (kind) {
            case 2: {
                ZoomImageView image = (ZoomImageView) view;
                if (image.getDrawable() == null) {
                    return false;
                }
                float target = Math.max(1.0f, Math.min(MAX_ZOOM, image.scale * detector.getScaleFactor()));
                float factor = target / image.scale;
                image.scale = target;
                image.matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                ZoomImageView.centerImage(image);
                image.setImageMatrix(image.matrix);
                return true;
            }
            default:
                return false;
        }
    }
}

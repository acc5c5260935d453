package app.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gestures of a ZoomImageView: a confirmed tap clicks the view, a long press runs the long-press
 * action, a double tap toggles between the fitted image and DOUBLE_TAP_ZOOM, and a drag pans a
 * zoomed image (never past its edges).
 */
public final class GestureListener extends GestureDetector.SimpleOnGestureListener {
    /** Zoom a double tap on the fitted image goes to. */
    public static final float DOUBLE_TAP_ZOOM = 2.0f;
    public final ZoomImageView view;
    public final DelayedAction2 clickListener;
    public final Runnable longClickListener;

    public GestureListener(ZoomImageView view, DelayedAction2 clickListener, Runnable longClickListener) {
        this.view = view;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    @Override
    public final boolean onDown(MotionEvent event) {
        view.dragging = false;
        return true;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent event) {
        return view.performClick();
    }

    @Override
    public final void onLongPress(MotionEvent event) {
        if (longClickListener != null) {
            longClickListener.run();
        }
    }

    @Override
    public final boolean onDoubleTap(MotionEvent event) {
        if (view.getDrawable() == null) {
            return false;
        }
        if (view.scale > 1.0f) {
            view.fitToView();
            return true;
        }
        view.scale = DOUBLE_TAP_ZOOM;
        view.matrix.postScale(DOUBLE_TAP_ZOOM, DOUBLE_TAP_ZOOM, event.getX(), event.getY());
        ZoomImageView.centerImage(view);
        view.setImageMatrix(view.matrix);
        return true;
    }

    @Override
    public final boolean onScroll(MotionEvent down, MotionEvent move, float distanceX, float distanceY) {
        if (view.getDrawable() == null || view.scale <= 1.0f) {
            return false;
        }
        view.dragging = true;
        view.matrix.postTranslate(-distanceX, -distanceY);
        ZoomImageView.centerImage(view);
        view.setImageMatrix(view.matrix);
        return true;
    }
}

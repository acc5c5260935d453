/*
 * Displays a drawable through an image matrix that the view owns in the matrix field, so zoom and
 * pan are changes to that matrix rather than to the scale type. Each resize calls fitToView, which
 * resets the matrix to a centered aspect fit and sets scale back to 1. Touches go first to a
 * ScaleGestureDetector and then to a GestureDetector, both built with listeners that receive this
 * view. centerImage only translates the same matrix and leaves its scale alone.
 */
package app.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import app.auth.LongClickListener;
import app.chat2.MainThreadTask;
import app.tasks.ScaleListener;
import androidx.appcompat.widget.AppCompatImageView;

public final class ZoomImageView extends AppCompatImageView {
    public boolean dragging;
    public final Matrix matrix = new Matrix();
    /**
     * Zoom relative to the fitted image, not the matrix's absolute scale; fitToView sets it to 1.
     */
    public float scale = 1.0f;
    public final DelayedAction2 clickListener;
    public final Runnable longClickListener;
    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector gestureDetector;

    public ZoomImageView(Context context, DelayedAction2 clickListener, Runnable longClickListener) {
        super(context);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        // The view is clickable only when there is a click callback, and performClick still checks
        // it for null.
        setClickable(clickListener != null);
        setOnLongClickListener(new LongClickListener(4, longClickListener));
        // MATRIX scale type makes the view draw through the image matrix that fitToView sets.
        setScaleType(ImageView.ScaleType.MATRIX);
        setBackgroundColor(0xFF000000);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this, 2));
        gestureDetector = new GestureDetector(context, new GestureListener(this, clickListener, longClickListener));
    }

    // Centers the image along each axis where it is smaller than the view,
    // otherwise keeps its edges from leaving the view's bounds.
    public static void centerImage(ZoomImageView view) {
        Drawable drawable = view.getDrawable();
        if (drawable != null) {
            float[] values = new float[9];
            Matrix matrix = view.matrix;
            matrix.getValues(values);
            // Matrix value indices 0, 4, 2 and 5 hold scale X, scale Y, translate X and translate
            // Y.
            float matrixScaleX = values[0];
            float imageWidth = drawable.getIntrinsicWidth() * matrixScaleX;
            float matrixScaleY = values[4];
            float imageHeight = drawable.getIntrinsicHeight() * matrixScaleY;
            float[] matrixValues = values;
            float viewBoundedX = matrixValues[2];
            float viewBoundedY = matrixValues[5];
            float dx;
            if (imageWidth <= (float)view.getWidth()) {
                dx = ((float)view.getWidth() - imageWidth) / (float)2 - viewBoundedX;
            } else {
                // Keeps the left edge between width minus image width and 0: with a 500 view, an
                // 800 image and translate 100, min gives 0, max(-300, 0) is 0, so dx is -100.
                dx = Math.max((float)view.getWidth() - imageWidth, Math.min(0.0f, viewBoundedX)) - viewBoundedX;
            }

            float dy;
            if (imageHeight <= (float)view.getHeight()) {
                dy = ((float)view.getHeight() - imageHeight) / (float)2 - viewBoundedY;
            } else {
                dy = Math.max((float)view.getHeight() - imageHeight, Math.min(0.0f, viewBoundedY)) - viewBoundedY;
            }

            matrix.postTranslate(dx, dy);
        }
    }

    public final void fitToView() {
        Drawable drawable = this.getDrawable();
        Matrix matrix = this.matrix;
        // Drawables without an intrinsic size report -1, and a view before layout has size 0, so
        // either case falls back to the identity matrix.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0 && this.getWidth() != 0 && this.getHeight() != 0) {
            float scaleX = (float)this.getWidth() / (float) drawable.getIntrinsicWidth();
            float scaleY = (float)this.getHeight() / (float) drawable.getIntrinsicHeight();
            // The smaller ratio fits the whole image: 1000x500 in 500x500 gives 0.5 and 1.0, so
            // 0.5, and the 250 px height is centered with 125 px above and below.
            float scale = Math.min(scaleX, scaleY);
            matrix.reset();
            float initialScaleMultiplier = 1.0f;
            float effectiveScale = scale * initialScaleMultiplier;
            matrix.postScale(effectiveScale, effectiveScale);
            float scaledWidth = (float) drawable.getIntrinsicWidth() * effectiveScale;
            float scaledHeight = (float) drawable.getIntrinsicHeight() * effectiveScale;
            matrix.postTranslate(((float)this.getWidth() - scaledWidth) / (float)2, ((float)this.getHeight() - scaledHeight) / (float)2);
            this.scale = initialScaleMultiplier;
            this.setImageMatrix(matrix);
        } else {
            this.scale = 1.0f;
            matrix.reset();
            this.setImageMatrix(matrix);
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.fitToView();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        boolean scaleHandled = this.scaleDetector.onTouchEvent(event);
        boolean gestureHandled = this.gestureDetector.onTouchEvent(event);
        // Both detectors see every event because each is called before the results are combined.
        return scaleHandled || gestureHandled || super.onTouchEvent(event);
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        if(clickListener != null) {
            // The callback runs after the superclass has handled the click, and true is returned
            // even when no callback is set.
            clickListener.run();
        }
        return true;
    }

    @Override
    public final void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // post runs the task on the UI thread after the current message, once the new drawable is
        // installed.
        this.post(new MainThreadTask(23, this));
    }
}

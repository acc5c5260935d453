/*
 * Lets the user pan, pinch-zoom and rotate a bitmap behind a square crop window, and renders that
 * window to a 1440×1440 bitmap. The bitmap is drawn through one matrix: its centre goes to the
 * origin, it is rotated by quarterTurns × 90°, scaled by baseScale × zoom and then moved to
 * (offsetX, offsetY). onSizeChanged places cropRect and setImage resets the fit. Each of them
 * recomputes baseScale and re-centres the image, and clampOffset then keeps the crop window
 * filled. Touch events go to a ScaleGestureDetector and also drive single-finger panning, and
 * onDraw dims everything outside cropRect.
 */
package com.melnobex.sdk.ui;

import app.tasks.ScaleListener;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public final class AvatarCropView extends View {
    /**
     * Bitmap filtering smooths the image when the matrix scales it.
     */
    public final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint maskPaint = new Paint();
    public final Matrix imageMatrix = new Matrix();
    public final RectF cropRect = new RectF();
    /**
     * Every touch event is passed to this detector before panning is handled.
     */
    public final ScaleGestureDetector scaleDetector;
    public Bitmap image;
    /**
     * The smallest scale at which the image, after rotation, still covers the crop square; zoom
     * multiplies it.
     */
    public float baseScale = 1f;
    public float zoom = 1f;
    /**
     * offsetX and offsetY hold the view position of the image centre, since the last matrix step
     * translates the centred image there.
     */
    public float offsetX;
    public float offsetY;
    /**
     * Counts 90° turns; odd values swap the image's width and height for fitting and clamping.
     */
    public int quarterTurns;
    public boolean dragging;
    public float lastTouchX;
    public float lastTouchY;

    @SuppressWarnings("this-escape")
    public AvatarCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        // Alpha 166 of 255 makes the mask about 65% opaque black.
        maskPaint.setColor(Color.argb(166, 0, 0, 0));
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this, 1));
    }

    public void setImage(Bitmap bitmap) {
        // The view owns the bitmaps it holds: a replaced bitmap is recycled, unless the same
        // bitmap is passed in again.
        if (image != null && image != bitmap && !image.isRecycled()) {
            image.recycle();
        }
        image = bitmap;
        quarterTurns = 0;
        zoom = 1f;
        // Before the first layout cropRect is empty and hasImage is false, so onSizeChanged does
        // the fitting once the view has a size.
        if (hasImage()) {
            updateBaseScale();
            offsetX = cropRect.centerX();
            offsetY = cropRect.centerY();
            clampOffset();
        }
        invalidate();
    }

    public final Bitmap createCroppedBitmap() {
        if (!hasImage()) {
            return null;
        }
        updateMatrix();
        Bitmap output = Bitmap.createBitmap(1440, 1440, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // Maps the crop width to 1440 px, for example 4.5 for a 320 px crop; after the translate,
        // view points inside cropRect land in the output.
        float scale = 1440f / cropRect.width();
        canvas.scale(scale, scale);
        canvas.translate(-cropRect.left, -cropRect.top);
        canvas.drawBitmap(image, imageMatrix, imagePaint);
        return output;
    }

    @Override public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The bitmap is recycled on detach, so a view that is attached again shows nothing until
        // setImage is called.
        if (image != null && !image.isRecycled()) {
            image.recycle();
        }
        image = null;
    }

    @Override public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (hasImage()) {
            updateMatrix();
            canvas.drawBitmap(image, imageMatrix, imagePaint);
        }
        // The four rectangles cover the band above the crop, the strips to its left and right, and
        // the band below it, and leave the crop area undimmed.
        canvas.drawRect(0, 0, getWidth(), cropRect.top, maskPaint);
        canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, maskPaint);
        canvas.drawRect(cropRect.right, cropRect.top, getWidth(), cropRect.bottom, maskPaint);
        canvas.drawRect(0, cropRect.bottom, getWidth(), getHeight(), maskPaint);
    }

    // Square crop area with a side margin, placed slightly below the vertical centre.
    @Override public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // With w = 1080, h = 1920 and density 3: the margin is 69, the size 942 and the preferred
        // top 1920 × 0.539 − 471 = 563.88, which lies within [0, 978] and is kept.
        float margin = 23 * getResources().getDisplayMetrics().density;
        // The floor of 1 keeps the square positive when the view is narrower than both margins
        // together.
        float size = Math.max(1, w - margin * 2F);
        float preferredTop = h * 0.539F - size / 2F;
        float top = Math.max(0, Math.min(Math.max(0, h - size), preferredTop));
        cropRect.set(margin, top, w - margin, top + size);
        if (hasImage()) {
            updateBaseScale();
            offsetX = cropRect.centerX();
            offsetY = cropRect.centerY();
            clampOffset();
        }
    }

    @Override public final boolean onTouchEvent(MotionEvent event) {
        if (!hasImage()) {
            // Events are consumed even without an image, so they do not pass through to views
            // behind.
            return true;
        }
        // Fed first, so isInProgress is already current when ACTION_MOVE is checked below.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            lastTouchX = event.getX();
            lastTouchY = event.getY();
            dragging = true;
            // Stops a scrolling parent from taking the gesture while the image is dragged.
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        case MotionEvent.ACTION_POINTER_DOWN:
            // A second finger stops panning, leaving the gesture to the scale detector.
            dragging = false;
            return true;
        case MotionEvent.ACTION_POINTER_UP:
            // Continue dragging with the pointer that stays down.
            if (event.getPointerCount() == 2) {
                // If pointer 0 lifts, index 1 stays, and the other way round; taking its position
                // as the new last point keeps the image from jumping.
                int keepIndex = event.getActionIndex() == 0 ? 1 : 0;
                lastTouchX = event.getX(keepIndex);
                lastTouchY = event.getY(keepIndex);
                dragging = true;
            }
            return true;
        case MotionEvent.ACTION_MOVE:
            // Pans only with one finger and no scale in progress, then clamps so the crop area
            // stays covered.
            if (!scaleDetector.isInProgress() && dragging && event.getPointerCount() == 1) {
                float x = event.getX();
                float y = event.getY();
                offsetX += x - lastTouchX;
                offsetY += y - lastTouchY;
                lastTouchX = x;
                lastTouchY = y;
                clampOffset();
                invalidate();
            }
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            dragging = false;
            getParent().requestDisallowInterceptTouchEvent(false);
            return true;
        default:
            return true;
        }
    }

    public final boolean hasImage() {
        // A zero crop width means the view has not been sized yet.
        return image != null && !image.isRecycled() && cropRect.width() > 0;
    }

    public final void updateBaseScale() {
        if (image == null || cropRect.width() <= 0) {
            return;
        }
        boolean turned = (quarterTurns % 2) != 0;
        float imageWidth = turned ? image.getHeight() : image.getWidth();
        float imageHeight = turned ? image.getWidth() : image.getHeight();
        // Taking the larger ratio covers the square: for a 2000×1000 image and a 900 px crop,
        // max(0.45, 0.9) = 0.9, which gives 1800×900.
        baseScale = Math.max(cropRect.width() / imageWidth, cropRect.height() / imageHeight);
    }

    public final void updateMatrix() {
        float scale = baseScale * zoom;
        imageMatrix.reset();
        // Centring before rotating makes the turn happen around the bitmap's centre, so the raw
        // width and height are the right values here.
        imageMatrix.postTranslate(-image.getWidth() / 2f, -image.getHeight() / 2f);
        imageMatrix.postRotate(quarterTurns * 90f);
        imageMatrix.postScale(scale, scale);
        imageMatrix.postTranslate(offsetX, offsetY);
    }

    // Keeps the scaled image covering the crop area, or centred where it is smaller.
    public final void clampOffset() {
        if (!hasImage()) {
            return;
        }
        boolean turned = (quarterTurns % 2) != 0;
        float scale = baseScale * zoom;
        float scaledWidth = (turned ? image.getHeight() : image.getWidth()) * scale;
        float scaledHeight = (turned ? image.getWidth() : image.getHeight()) * scale;
        // Each edge must reach past the crop: for an image 1800 wide and a crop from 90 to 990,
        // offsetX is held within [990 − 900, 90 + 900] = [90, 990].
        offsetX = scaledWidth <= cropRect.width()
                ? cropRect.centerX()
                : Math.max(cropRect.right - scaledWidth / 2F,
                        Math.min(cropRect.left + scaledWidth / 2F, offsetX));
        offsetY = scaledHeight <= cropRect.height()
                ? cropRect.centerY()
                : Math.max(cropRect.bottom - scaledHeight / 2F,
                        Math.min(cropRect.top + scaledHeight / 2F, offsetY));
    }

}

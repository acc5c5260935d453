/*
 * Draws a circular progress ring: a full track circle and, over it, an arc whose sweep follows
 * animatedProgress as a percentage. Both strokes are 3 dp wide, scaled by screen density, and the
 * progress stroke has rounded ends. Any running animator is cancelled and dropped when the view
 * leaves the window.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public final class ProgressRingView extends View {
    public final Paint trackPaint = new Paint(1);
    public final Paint progressPaint = new Paint(1);
    public final RectF bounds = new RectF();
    public int ringColor;
    public float progress;
    public ValueAnimator animator;
    /** The progress drawn now; animates toward progress. */
    public float animatedProgress;

    public ProgressRingView(Context context, int ringColor) {
        super(context);
        setClickable(false);
        setFocusable(false);

        float density = context.getResources().getDisplayMetrics().density;
        this.trackPaint.setColor(0xB8FFFFFF);
        this.trackPaint.setStyle(Paint.Style.STROKE);
        this.trackPaint.setStrokeWidth(3 * density);

        this.progressPaint.setColor(ringColor);
        this.progressPaint.setStyle(Paint.Style.STROKE);
        this.progressPaint.setStrokeWidth(3 * density);
        this.progressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public final void onDetachedFromWindow() {
        ValueAnimator progressAnimator = this.animator;
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        this.animator = null;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Progress is a percentage drawn clockwise from the top.
        float radius = Math.min(getWidth(), getHeight()) / 2.0F;
        // A stroke is centred on its path, so half its width comes off the radius to keep it
        // inside the view. For example, a 100x80 view at density 2 has a 6 px stroke, so the
        // radius is 40 - 3 = 37, centred at (50, 40).
        radius = Math.max(0.0F, radius - this.progressPaint.getStrokeWidth() / 2.0F);
        float centerX = getWidth() / 2.0F;
        float centerY = getHeight() / 2.0F;
        canvas.drawCircle(centerX, centerY, radius, this.trackPaint);
        this.bounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        // An animatedProgress of 25 sweeps 25 * 360 / 100 = 90 degrees, from the top round to the
        // right side.
        canvas.drawArc(this.bounds, -90.0F, this.animatedProgress * 360.0F / 100.0F, false, this.progressPaint);
    }
}

/*
 * Draws a filled circle with a triangular tail below it, and can add a white stroked chevron
 * inside the circle. In upside-down mode it draws only the chevron, centered and mirrored
 * vertically. All geometry is measured in one unit derived from the smaller side of the bounds, so
 * the shape scales with its bounds. Both paths are fields that are reset and rebuilt on every
 * draw. Alpha and color filter apply to both paints alike.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class ArrowCircleDrawable extends Drawable {
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path circlePath = new Path();
    public final Path arrowPath = new Path();
    /**
     * When true, draw paints only the flipped chevron and skips the circle, the tail and the
     * drawArrow check.
     */
    public boolean upsideDown;
    public boolean drawArrow;

    public ArrowCircleDrawable(int fillColor) {
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(0xFFFFFFFF);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return;
        }
        // Normal mode uses a 48-unit grid: 96 px bounds give a unit of 2, a circle of radius 38
        // centered 40 px below the top, and a tail tip at 90 px. Upside-down mode uses min/16
        // times 0.75: 96 px gives 4.5, so the chevron spans 67.5 px.
        float width = Math.min(bounds.width(), bounds.height()) / (upsideDown ? 16f : 48f);
        if (upsideDown) {
            width *= 0.75f;
        }
        float centerX = bounds.exactCenterX();
        // In normal mode the center sits 20 units below the top, so the circle of radius 19 starts
        // one unit inside the top edge.
        float centerY = upsideDown ? bounds.exactCenterY() : bounds.top + 20f * width;
        if (upsideDown) {
            canvas.save();
            // Mirroring about the center turns the downward chevron upward. save/restore keeps the
            // flip out of the canvas state the caller sees.
            canvas.scale(1f, -1f, centerX, centerY);
            drawArrowShape(canvas, centerX, centerY, width);
            canvas.restore();
            return;
        }
        circlePath.reset();
        circlePath.addCircle(centerX, centerY, 19f * width, Path.Direction.CW);
        canvas.drawPath(circlePath, fillPaint);
        // The circle path is reused for the tail. Its base is 15 units below the center (inside
        // the circle) and its tip is at 45 units from the top, past the circle's bottom at 39.
        circlePath.reset();
        circlePath.moveTo(centerX - 5.5f * width, centerY + 15f * width);
        circlePath.lineTo(centerX, bounds.top + 45f * width);
        circlePath.lineTo(centerX + 5.5f * width, centerY + 15f * width);
        circlePath.close();
        canvas.drawPath(circlePath, fillPaint);
        if (drawArrow) {
            drawArrowShape(canvas, centerX, centerY, width);
        }
    }

    /**
     * The stroke width scales with the unit. The polyline is left open, and its vertex lies 5
     * units below the center, so the chevron points down unless the canvas is flipped.
     */
    public void drawArrowShape(Canvas canvas, float centerX, float centerY, float width) {
        strokePaint.setStrokeWidth(2.5f * width);
        arrowPath.reset();
        arrowPath.moveTo(centerX - 7.5f * width, centerY - 2.5f * width);
        arrowPath.lineTo(centerX, centerY + 5f * width);
        arrowPath.lineTo(centerX + 7.5f * width, centerY - 2.5f * width);
        canvas.drawPath(arrowPath, strokePaint);
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        strokePaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        strokePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    /**
     * Reported as translucent because anti-aliased edges and unpainted areas let content behind
     * show through.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

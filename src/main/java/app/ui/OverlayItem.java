/*
 * Drawable that paints a colored band across the top and another across the bottom of its bounds.
 * The band heights come from public fields, and alpha and the color filter are always applied to
 * both paints together.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public final class OverlayItem extends Drawable {
    public final Paint topPaint = new Paint();
    public final Paint bottomPaint = new Paint();
    public int topHeight;
    public int bottomHeight;

    public OverlayItem(int topColor, int bottomColor) {
        topPaint.setColor(topColor);
        bottomPaint.setColor(bottomColor);
    }
    @Override
    public final void draw(Canvas canvas) {
        int height = getBounds().height();
        int width = getBounds().width();
        // A band is skipped when its height is zero or its color is fully transparent. Heights are
        // clamped to the bounds, so with bounds 100 high a topHeight of 150 fills 0 to 100 and a
        // bottomHeight of 30 fills 70 to 100.
        if (topHeight > 0 && topPaint.getColor() != Color.TRANSPARENT) {
            canvas.drawRect(0, 0, width, Math.min(topHeight, height), topPaint);
        }

        if (bottomHeight > 0 && bottomPaint.getColor() != Color.TRANSPARENT) {
            canvas.drawRect(0, Math.max(0, height - bottomHeight), width, height, bottomPaint);
        }
    }
    @Override
    public final void setAlpha(int alpha) {
        topPaint.setAlpha(alpha);
        bottomPaint.setAlpha(alpha);
        invalidateSelf();
    }
    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        topPaint.setColorFilter(colorFilter);
        bottomPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }
    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

}

/*
 * Recording overlay that draws a dark rounded panel, a row of 25 bars and a hint line, with colors
 * and text that switch on the recording flag. setLevel stores a clamped target and posts a
 * per-frame callback only when none is running. Detaching from the window removes that callback
 * and resets the flags, so the next setLevel starts it again.
 */
package app.ui;

import com.melnobex.host.R;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import app.chat2.MainThreadTask;

public final class WaveformView extends View {
    private static final int BAR_COUNT = 25;
    private static final int IDLE_COLOR = 0xFFFFFFFF;
    private static final int ACTIVE_COLOR = 0xFFFA5151;
    private static final int ACTIVE_TEXT_COLOR = 0xFFFFB3B3;

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    public final MainThreadTask frameCallback = new MainThreadTask(20, this);

    public float targetLevel;
    public float currentLevel;
    public boolean active;
    public boolean animating;
    public long lastFrameNanos;

    public WaveformView(Context context) {
        super(context);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public final void setLevel(float nextLevel, boolean recording) {
        // Levels are clamped to 0..1, so 1.4 becomes 1 and -0.2 becomes 0.
        targetLevel = Math.max(0f, Math.min(1f, nextLevel));
        active = recording;
        invalidate();
        // The animating flag prevents a second frame callback from being posted while one is
        // pending; lastFrameNanos is zeroed so the next frame has no earlier timestamp.
        if (!animating) {
            animating = true;
            lastFrameNanos = 0;
            postOnAnimation(frameCallback);
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        removeCallbacks(frameCallback);
        animating = false;
        lastFrameNanos = 0;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        bounds.set(0, 0, getWidth(), getHeight());
        paint.setColor(0xD92B2B2B);
        canvas.drawRoundRect(bounds, 16 * density, 16 * density, paint);

        float barWidth = 3 * density;
        float barGap = 4 * density;
        // With 3 dp bars and 4 dp gaps the row spans 25 × 3 + 24 × 4 = 171 dp and is centered
        // horizontally.
        float totalWidth = BAR_COUNT * barWidth + (BAR_COUNT - 1) * barGap;
        float startX = (getWidth() - totalWidth) / 2f;
        float centerY = 62 * density;
        float glow = Math.min(1f, currentLevel * 1.35f);
        paint.setColor(active ? ACTIVE_COLOR : IDLE_COLOR);
        for (int i = 0; i < BAR_COUNT; i++) {
            // Bars grow taller toward the middle, scaled by the current volume.
            float center = Math.abs(i - 12f) / 12f;
            // While recording, every bar is a flat 6 dp. Otherwise height runs from 4 dp at the
            // ends to 4 + 12 × glow at bar 12, reaching 16 dp once currentLevel is about 0.74,
            // where glow caps at 1. Bars rise from a baseline 62 dp down.
            float staticHeight = active
                    ? 6
                    : 4 + 12 * (1f - center) * glow;
            float left = startX + i * (barWidth + barGap);
            float top = centerY - staticHeight * density;
            canvas.drawRoundRect(left, top, left + barWidth, centerY, 1.5f * density, 1.5f * density, paint);
        }

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(15 * density);
        paint.setColor(active ? ACTIVE_TEXT_COLOR : IDLE_COLOR);
        canvas.drawText(getResources().getString(active ? R.string.recording_cancel_hint : R.string.recording_slide_hint),
                getWidth() / 2f, 96 * density, paint);
    }

}

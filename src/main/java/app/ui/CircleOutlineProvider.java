package app.ui;

import android.content.Context;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Clips a call screen view: kind 0 to a circle (the peer's avatar), kind 1 to a rectangle with
 * 12 dp corners (the small floating video).
 */
public final class CircleOutlineProvider extends ViewOutlineProvider {
    /** Corner radius of kind 1, in dp. */
    public static final float CORNER_RADIUS_DP = 12f;

    public final Context context;
    public final int kind;

    /** The circle outline. */
    public CircleOutlineProvider() {
        this(null, 0);
    }

    public CircleOutlineProvider(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        if (kind == 1) {
            float radius = CORNER_RADIUS_DP * context.getResources().getDisplayMetrics().density;
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
        } else {
            outline.setOval(0, 0, view.getWidth(), view.getHeight());
        }
    }
}

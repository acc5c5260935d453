package app.ui;

import android.view.View;

/**
 * A two-band colour overlay laid over a view (ViewUtils.addColorOverlay): the view, its band drawable
 * and the layout listener that keeps the drawable's bounds on the view, so the owner can size the
 * bands to the window insets and later detach both.
 */
public final class OverlayHolder {
    public final View target;
    public final OverlayItem drawable;
    public final View.OnLayoutChangeListener listener;
    /** Set once the drawable and listener have been taken off the view, so that happens only once. */
    public boolean released;

    public OverlayHolder(View target, OverlayItem drawable, View.OnLayoutChangeListener listener) {
        this.target = target;
        this.drawable = drawable;
        this.listener = listener;
    }

    /**
     * Sizes the top band to the top inset and the bottom band to the bottom inset (px), redrawing
     * only when one of them changes, since insets are dispatched on every layout pass.
     */
    public final void applyInsets(int top, int bottom) {
        if (drawable.topHeight == top && drawable.bottomHeight == bottom) {
            return;
        }
        drawable.topHeight = top;
        drawable.bottomHeight = bottom;
        drawable.invalidateSelf();
    }
}

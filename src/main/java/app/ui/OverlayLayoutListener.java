package app.ui;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.melnobex.sdk.ui.PopoCallActivity;

/**
 * Keeps something in step with a view's layout, chosen by kind. Kind 1 (the call screen's root):
 * the floating small video is clamped back into the safe area, since a new size or insets can leave
 * it outside. Kind 2 (a view carrying a colour overlay, ViewUtils): the overlay drawable is sized to
 * the view.
 */
public final class OverlayLayoutListener implements View.OnLayoutChangeListener {
    public final int kind;
    public final Object target;

    public OverlayLayoutListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (kind) {
            case 1: {
                PopoCallActivity activity = (PopoCallActivity) target;
                activity.clampSmallViewPosition(activity.smallVideoView.getX(), activity.smallVideoView.getY());
                return;
            }
            case 2:
                ((Drawable) target).setBounds(0, 0, right - left, bottom - top);
                return;
            default:
                throw new IllegalStateException("No layout listener of kind " + kind);
        }
    }
}

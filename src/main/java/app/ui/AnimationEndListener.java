package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * End of a view animation; kind tells the view: 2 a conversation row's swipe pane
 * (SwipeRevealLayout), 4 an upload progress ring (ProgressRingView). A cancel also ends the
 * animation; only the animator still held by the view is cleared.
 */
public final class AnimationEndListener extends AnimatorListenerAdapter {
    public final View target;
    public final int kind;

    public AnimationEndListener(View target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (kind == 2) {
            SwipeRevealLayout row = (SwipeRevealLayout) target;
            if (row.widthAnimator != animation) return;
            row.widthAnimator = null;
            // A closed row hides its action pane, as setOpen does when it skips the animation.
            if (row.currentWidth == 0 && row.contentPane != null) {
                row.contentPane.setVisibility(View.INVISIBLE);
            }
        } else if (kind == 4) {
            ProgressRingView ring = (ProgressRingView) target;
            if (ring.animator == animation) {
                ring.animator = null;
            }
        }
    }
}

package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

/** Listener attached to a translation-restore animation.  When it ends, it drops the view's
 * animator entry if it is still this one, resets the translation and refreshes the host. */
public final class TranslationEndListener extends AnimatorListenerAdapter {
    public final ObjectAnimator animator;
    public final View view;
    public final ResultsPreDrawListener host;

    public TranslationEndListener(ResultsPreDrawListener h, View v, ObjectAnimator a) {
        host = h;
        view = v;
        animator = a;
    }

    @Override public final void onAnimationEnd(Animator animation) {
        ResultsPreDrawListener h = host;
        // Compared by identity, so an older animator ending cannot drop a newer one started for
        // the same view. Android also calls onAnimationEnd after cancel, so translation is reset
        // then too.
        if (h.view.animators.get(view) == animator) {
            h.view.animators.remove(view);
        }
        view.setTranslationX(0);
        h.view.loadVisibleAvatars();
    }
}

/*
 * One-shot pre-draw hook that runs the slide animation for the search view's chips. It first
 * unregisters itself, clears the host's reference only if that reference still points at it, and
 * takes the saved positions out of the host. Chips that have left chipContainer are skipped. Each
 * animator is recorded in host.animators under its view, and TranslationEndListener removes that
 * entry when the animation ends.
 */
package app.ui;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;

import com.melnobex.sdk.ui.DirectorySelectionSearchView;

import java.util.Map;

/** Pre-draw listener of the search view.  Animates its children from their saved
 * horizontal positions to the new ones. */
public final class ResultsPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    public final DirectorySelectionSearchView view;
    public ResultsPreDrawListener(DirectorySelectionSearchView view) { this.view = view; }

    @Override public final boolean onPreDraw() {
        DirectorySelectionSearchView host = view;
        ViewTreeObserver observer = host.getViewTreeObserver();
        // Unregistering first makes the hook run for only one frame, even if it is registered
        // again later.
        if (observer.isAlive()) observer.removeOnPreDrawListener(this);
        if (host.preDrawListener == this) host.preDrawListener = null;
        Map<View, Float> old = host.savedState;
        // The saved map is taken out of the host and cleared, so the same positions are never
        // animated twice.
        host.savedState = null;
        if (old != null) {
            for (Map.Entry<View, Float> entry : old.entrySet()) {
                View child = entry.getKey();
                if (child.getParent() != host.chipContainer) continue;
                // The offset is the saved x minus the new on-screen x; for example, saved 120 with
                // left 200 and scrollX 40 gives 120 - 160 = -40, so the chip starts 40px left of
                // its new place and slides back to 0.
                float offset = entry.getValue() - (child.getLeft() - host.getScrollX());
                // Moves under half a pixel are snapped to 0 with no animator.
                if (Math.abs(offset) < 0.5f) { child.setTranslationX(0f); continue; }
                child.setTranslationX(offset);
                ObjectAnimator animator = ObjectAnimator.ofFloat(child, View.TRANSLATION_X, 0f);
                animator.setDuration(220);
                animator.setInterpolator(new DecelerateInterpolator());
                host.animators.put(child, animator);
                animator.addListener(new TranslationEndListener(this, child, animator));
                animator.start();
            }
        }
        // Avatar loading runs after the translations are set, so it sees the positions for this
        // frame.
        host.loadVisibleAvatars();
        // Returning true lets this frame draw.
        return true;
    }
}

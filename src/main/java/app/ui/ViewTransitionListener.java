/*
 * Ends a panel height animation in ConversationFragment. It acts only when the animation is the
 * fragment's current one, was not cancelled, and the fragment still has a root view. It then calls
 * setViewHeight with the stored value, optionally collapses the container, resets the fragment's
 * animation fields and updates its back callback.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.ViewGroup;

public final class ViewTransitionListener extends AnimatorListenerAdapter {
    public final ConversationFragment owner;
    public final long transitionId;
    public final ViewGroup container;
    public final int visibility;
    public final boolean hideOnEnd;
    public boolean cancelled;

    public ViewTransitionListener(
            ConversationFragment owner,
            long transitionId,
            ViewGroup container,
            int visibility,
            boolean hideOnEnd) {
        this.owner = owner;
        this.transitionId = transitionId;
        this.container = container;
        this.visibility = visibility;
        this.hideOnEnd = hideOnEnd;
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        // Animator calls onAnimationEnd after a cancel as well, so this flag is what stops a
        // cancelled run from applying its end state.
        this.cancelled = true;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // Only the latest, uncancelled transition of a still attached fragment finishes the panel state.
        if (this.cancelled
                || this.transitionId != this.owner.animationSeq
                || this.owner.rootView == null) {
            return;
        }
        ConversationFragment.setViewHeight(this.container, this.visibility);
        if (this.hideOnEnd) {
            this.owner.collapseView(this.container);
        }
        // The animation fields are reset, with the panel height set to -1, before
        // updateBackCallback runs.
        this.owner.heightAnimator = null;
        this.owner.animatedPanel = null;
        this.owner.animatingPanelHeight = -1;
        this.owner.updateBackCallback();
    }
}

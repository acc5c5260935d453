/*
 * Applies each animated height value to a container through ConversationFragment.setViewHeight. It
 * does so only while the fragment's animationSeq still equals the id captured at creation and its
 * rootView exists, so starting a newer animation or destroying the view stops older listeners.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

public final class HeightUpdateListener implements ValueAnimator.AnimatorUpdateListener {

  public final ConversationFragment target;

  public final long expectedId;

  public final ViewGroup container;

  public HeightUpdateListener(
      ConversationFragment target, long expectedId, ViewGroup container) {
    this.target = target;
    this.expectedId = expectedId;
    this.container = container;
  }

  @Override
  public final void onAnimationUpdate(ValueAnimator animation) {
    ConversationFragment fragment = target;
    if (expectedId != fragment.animationSeq || fragment.rootView == null) return;
    int height = (int) animation.getAnimatedValue();
    ConversationFragment.setViewHeight(container, height);
  }
}

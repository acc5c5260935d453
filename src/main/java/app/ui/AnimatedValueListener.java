/*
 * Drives per-frame view updates from a ValueAnimator, with kind choosing which view type target is
 * cast to and what the animated value feeds: a reveal width, a list translation, a pulsing ring
 * alpha or a progress value. The target must be of the type its kind expects, or the cast fails on
 * the first frame.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.view.View;

import com.melnobex.sdk.ui.ElasticRefreshLayout;

public final class AnimatedValueListener implements ValueAnimator.AnimatorUpdateListener {
   public final int kind;
   public final View target;

   public AnimatedValueListener(View target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void onAnimationUpdate(ValueAnimator animator) {
      switch (kind) {
         case 0: {
            SwipeRevealLayout layout = (SwipeRevealLayout) target;
            layout.setRevealWidth((Integer) animator.getAnimatedValue());
            break;
         }
         case 1: {
            ElasticRefreshLayout layout = (ElasticRefreshLayout) target;
            if (layout.recyclerView != null) {
               layout.recyclerView.setTranslationY((Float) animator.getAnimatedValue());
            }
            break;
         }
         case 2: {
            HighlightAvatarLayout layout = (HighlightAvatarLayout) target;
            // Frames from any animator other than the layout's current pulseAnimator are dropped,
            // so a replaced animation cannot overwrite the ring.
            if (layout.pulseAnimator == null || layout.pulseAnimator != animator) return;
            // The fraction maps onto a 1650 ms timeline of 150 fade-in, 1000 solid and 500
            // fade-out; elapsed 50 gives t of 1/3 and alpha about 0.56, while elapsed 1400 gives t
            // 0.5 and alpha 0.5.
            float elapsed = animator.getAnimatedFraction() * 1650f;
            float alpha;
            if (elapsed < 150f) {
               float t = elapsed / 150f;
               alpha = 1f - (1f - t) * (1f - t); // easeOut
            } else if (elapsed < 150f + 1000f) {
               alpha = 1f; // solid
            } else {
               float t = Math.min(1f, (elapsed - 150f - 1000f) / 500f);
               float eased = t * t * (3f - 2f * t); // smoothstep
               alpha = 1f - eased;
            }
            layout.ringAlpha = alpha;
            layout.invalidate();
            break;
         }
         case 3: {
            ProgressRingView view = (ProgressRingView) target;
            view.animatedProgress = (Float) animator.getAnimatedValue();
            view.invalidate();
            break;
         }
      }
   }
}

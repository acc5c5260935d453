/*
 * Applies window insets to three views. The padded view's margins follow the top, left and right
 * insets. The reader view's height becomes the top inset plus scale plus 32dp, and the tag view's
 * height becomes the bottom inset plus 48dp. The insets are returned unchanged, so later listeners
 * and children still receive them.
 */
package app.ui;

import android.view.View;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class InsetPaddingListener implements OnApplyWindowInsetsListener {
   public final View paddedView;
   public final int scale;
   public final float density;
   public final View readerView;
   public final View tagView;

   @Override
   public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
      Insets bars = insets.getInsets(135);

      View padded = this.paddedView;
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) padded.getLayoutParams();
      // Compares before writing, so repeated inset passes with equal values cause no relayout.
      if (params.topMargin != bars.top || params.leftMargin != bars.left || params.rightMargin != bars.right) {
         params.topMargin = bars.top;
         params.leftMargin = bars.left;
         params.rightMargin = bars.right;
         padded.setLayoutParams(params);
      }

      // For example, a top inset of 24, a scale of 56 and a density of 2.0 give 24 + 56 + 64 = 144
      // pixels.
      int headerHeight = bars.top + this.scale + Math.round(this.density * 32.0F);
      View reader = this.readerView;
      if (reader.getLayoutParams().height != headerHeight) {
         reader.getLayoutParams().height = headerHeight;
         reader.requestLayout();
      }

      // For example, a bottom inset of 30 at density 2.0 gives 30 + 96 = 126 pixels.
      int footerHeight = bars.bottom + Math.round(this.density * 48.0F);
      View tag = this.tagView;
      if (tag.getLayoutParams().height != footerHeight) {
         tag.getLayoutParams().height = footerHeight;
         tag.requestLayout();
      }

      return insets;
   }

   public InsetPaddingListener(View paddedView, int scale, float density, View readerView, View tagView) {
      this.paddedView = paddedView;
      this.scale = scale;
      this.density = density;
      this.readerView = readerView;
      this.tagView = tagView;
   }
}

/*
 * Applies window insets as view padding on top of fixed base padding, and reports the top and
 * bottom bar insets to an OverlayHolder. The base padding is stored once, so repeated inset passes
 * replace the previous padding instead of adding to it.
 */
package app.ui;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;


public final class InsetsPaddingListener implements OnApplyWindowInsetsListener {
        public final boolean useImeInsets;
        public final OverlayHolder listener;
        public final int paddingLeft;
        public final int paddingTop;
        public final int paddingRight;
        public final int paddingBottom;

        public InsetsPaddingListener(boolean useImeInsets, OverlayHolder listener, int paddingLeft, int paddingTop, int paddingRight,
                int paddingBottom) {
            this.useImeInsets = useImeInsets;
            this.listener = listener;
            this.paddingLeft = paddingLeft;
            this.paddingTop = paddingTop;
            this.paddingRight = paddingRight;
            this.paddingBottom = paddingBottom;
        }

        @Override
        public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
            WindowInsetsCompat state = insets;
            // system bars and display cutout
            Insets statusAndNavInsets = state.getInsets(135);
            // same mask plus the IME
            Insets bottomInsets = useImeInsets ? state.getInsets(143) : statusAndNavInsets;
            // The holder always gets the inset values without the keyboard, even when padding
            // includes it.
            listener.applyInsets(statusAndNavInsets.top, statusAndNavInsets.bottom);
            // Example: a base bottom of 16 with an IME-inclusive bottom inset of 600 gives a
            // bottom padding of 616.
            view.setPadding(paddingLeft + bottomInsets.left, paddingTop + bottomInsets.top, paddingRight + bottomInsets.right,
                    paddingBottom + bottomInsets.bottom);
            // The original insets are returned unconsumed so child views still receive them.
            return insets;
        }
    }

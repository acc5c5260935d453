package app.ui;

import android.view.View;

import U.c_2;
import b0.m0_2;
import b0.n_2;
import b0.o0_2;

/**
 * Sets padding to the base values plus window insets and reports system-bar top and bottom to
 * listener.
 */
public final class InsetsPaddingListener implements n_2 {
        public final boolean useImeInsets;
        public final F0.n_2 listener;
        public final int paddingLeft;
        public final int paddingTop;
        public final int paddingRight;
        public final int paddingBottom;

        public InsetsPaddingListener(boolean useImeInsets, F0.n_2 listener, int paddingLeft, int paddingTop, int paddingRight,
                int paddingBottom) {
            this.useImeInsets = useImeInsets;
            this.listener = listener;
            this.paddingLeft = paddingLeft;
            this.paddingTop = paddingTop;
            this.paddingRight = paddingRight;
            this.paddingBottom = paddingBottom;
        }

        @Override
        public o0_2 c(View view, o0_2 insets) {
            m0_2 state = insets.a;
            // system bars and display cutout
            c_2 statusAndNavInsets = state.f(135);
            // same mask plus the IME
            c_2 bottomInsets = useImeInsets ? state.f(143) : statusAndNavInsets;
            // The listener always gets the inset values that exclude the IME, even when the
            // padding includes it.
            listener.s(statusAndNavInsets.b, statusAndNavInsets.d);
            view.setPadding(paddingLeft + bottomInsets.a, paddingTop + bottomInsets.b, paddingRight + bottomInsets.c,
                    paddingBottom + bottomInsets.d);
            // Returned unconsumed, so child views still receive the insets.
            return insets;
        }
    }

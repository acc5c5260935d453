package app.ui;

import android.view.View;

/**
 * Holds a row view that needs no other bound state.
 */
public final class SimpleViewHolder extends u1.i0_2 {
	public SimpleViewHolder(View layout) {
		super(layout);
	}
}

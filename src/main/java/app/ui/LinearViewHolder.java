/*
 * Wraps a LinearLayout row and caches the ProgressLabelHolder stored in its tag. The tag must be
 * set before construction.
 */
package app.ui;

import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

public final class LinearViewHolder extends RecyclerView.ViewHolder {
	public final ProgressLabelHolder views;

	public LinearViewHolder(LinearLayout layout) {
		super(layout);
		this.views = (ProgressLabelHolder) layout.getTag();
	}
}

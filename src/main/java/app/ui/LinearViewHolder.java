package app.ui;

import android.widget.LinearLayout;

import recycler.BaseViewHolder;

public final class LinearViewHolder extends BaseViewHolder {
	public final ProgressLabelHolder views;

	public LinearViewHolder(LinearLayout layout) {
		super(layout);
		// Requires the layout's tag to already hold a ProgressLabelHolder.
		this.views = (ProgressLabelHolder) layout.getTag();
	}
}

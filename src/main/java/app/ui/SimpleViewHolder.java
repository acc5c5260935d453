/*
 * Plain RecyclerView holder that only wraps the given row view.
 */
package app.ui;

import android.view.View;

public final class SimpleViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
	public SimpleViewHolder(View layout) {
		super(layout);
	}
}

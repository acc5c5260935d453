/*
 * Row holder whose ContactViews come from the root's tag, which must already hold one.
 */
package app.ui;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

public final class FrameViewHolder extends RecyclerView.ViewHolder {
    public final ContactViews item;public FrameViewHolder(FrameLayout root) { super(root); item = (ContactViews) root.getTag(); }
}

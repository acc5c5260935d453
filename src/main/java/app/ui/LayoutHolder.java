/*
 * Wraps a RecyclerView row whose root is a LinearLayout and reads the row's LoadingViews from that
 * view's tag when constructed.
 */
package app.ui;

import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

public final class LayoutHolder extends RecyclerView.ViewHolder {
    public static final int VIEW_TYPE_HEADER = 0;
    public final LinearLayout container;
    public final LoadingViews boundData;
    public LayoutHolder(LinearLayout view) {
        super(view);
        container = view;
        boundData = (LoadingViews) view.getTag();
    }
}

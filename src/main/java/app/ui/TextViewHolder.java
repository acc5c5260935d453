package app.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import recycler.BaseViewHolder;

public final class TextViewHolder extends BaseViewHolder {
    public final TextView titleView;
    /**
     * The root's tag must already hold the title TextView; a missing tag leaves titleView null.
     */
    public TextViewHolder(LinearLayout root) { super(root); titleView = (TextView) root.getTag(); }
}

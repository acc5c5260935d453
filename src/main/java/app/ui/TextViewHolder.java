/*
 * Row holder whose title TextView is taken from the root LinearLayout's tag, which must already
 * hold one.
 */
package app.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class TextViewHolder extends RecyclerView.ViewHolder {
    public final TextView titleView;
    public TextViewHolder(LinearLayout root) { super(root); titleView = (TextView) root.getTag(); }
}

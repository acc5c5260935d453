/*
 * Bare RecyclerView holder for a member row, with no state of its own.
 */
package app.ui;

import android.view.View;

public final class MemberViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
    public MemberViewHolder(View rowView) {
        super(rowView);
    }
}

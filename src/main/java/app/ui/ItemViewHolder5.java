/*
 * RecyclerView holder for one ContactItemView. Its click listener receives this holder and the
 * ProfileSnapshotListener, so it can read the holder's current profile, bound and disabled fields.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

public final class ItemViewHolder5 extends RecyclerView.ViewHolder {

    public final ContactItemView view;
    public ProfileSnapshot profile;
    public boolean bound;
    public boolean disabled;

    public ItemViewHolder5(ContactItemView view, ProfileSnapshotListener listener) {
        super(view);
        this.view = view;
        ActionClickListener clickListener = new ActionClickListener((this), listener);
        view.setOnClickListener(clickListener);
    }
}

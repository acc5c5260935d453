package app.ui;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds a ContactItemView. A tap on the whole row goes through ClickDispatcher to the listener.
 */
public final class ItemViewHolder5 extends RecyclerView.ViewHolder {

    public final ContactItemView itemView;
    public ProfileSnapshot menu;
    public boolean selected;
    public boolean expanded;

    public ItemViewHolder5(ContactItemView view, ProfileSnapshotListener listener) {
        super(view);
        this.itemView = view;
        ClickDispatcher clickListener = new ClickDispatcher((this), listener);
        view.setOnClickListener(clickListener);
    }
}

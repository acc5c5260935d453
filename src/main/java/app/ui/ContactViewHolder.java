package app.ui;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

public final class ContactViewHolder extends RecyclerView.ViewHolder {
    public final ContactViews views;

    public ContactViewHolder(FrameLayout view) {
        super(view);
        // The view's tag must already hold a ContactViews, or this cast throws.
        this.views = (ContactViews) view.getTag();
    }
}

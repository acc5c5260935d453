package app.ui;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

/** View holder whose item view carries its AvatarNameHolder as tag. */
public final class ItemViewHolder extends RecyclerView.ViewHolder {
    public final AvatarNameHolder holder;
    /**
     * The view's tag must already hold an AvatarNameHolder, or the cast throws.
     */
    public ItemViewHolder(FrameLayout tag) { super(tag); holder = (AvatarNameHolder) tag.getTag(); }
}

package app.ui;

import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row holder whose ProgressHolder comes from the view tag, which must already be set.
 */
public final class SectionViewHolder extends RecyclerView.ViewHolder {
    public final ProgressHolder tagHolder;

    public SectionViewHolder(LinearLayout headerRow) {
        super(headerRow);
        this.tagHolder = (ProgressHolder) headerRow.getTag();
    }
}

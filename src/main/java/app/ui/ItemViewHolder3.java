package app.ui;

import android.view.View;

import app.recycler.BaseViewHolder;

/**
 * Adds nothing to BaseViewHolder beyond holding the item view.
 */
public final class ItemViewHolder3 extends BaseViewHolder {
  public ItemViewHolder3(View view) {
    super(view);
  }
}

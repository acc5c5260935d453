package app.ui;

import androidx.recyclerview.widget.RecyclerView;


import java.util.WeakHashMap;

public final class LayoutRequester extends RecyclerView.AdapterDataObserver {
  public final int type;
  public final Object target;

  public LayoutRequester(int type, Object target) {
    this.type = type;
    this.target = target;
  }

  /**
   * Invalidation and range changes are ignored.
   */
  public final void onInvalidated() {}

  public final void onRangeChanged(int positionStart, int itemCount) {}

  /**
   * Type 0 (ItemListFragment's contacts adapter): once a new list is applied, the scroll position
   * saved during a refresh or kept in the view model is restored.
   */
  @Override
  public final void onChanged() {
    if (type == 0) {
      ItemListFragment.restoreScrollState((ItemListFragment) target);
    }
  }

  @Override
  public final void onItemRangeInserted(int positionStart, int itemCount) {
    if (type == 0) {
      ItemListFragment.restoreScrollState((ItemListFragment) target);
    }
  }
}

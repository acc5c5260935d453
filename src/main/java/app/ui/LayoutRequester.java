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

}

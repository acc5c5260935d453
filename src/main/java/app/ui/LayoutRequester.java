package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import app.view.ViewKeyDispatcher;

import java.util.WeakHashMap;

public final class LayoutRequester {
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
   * Posts on the next animation frame only when n1, t and s all hold. Otherwise it sets A_3 and
   * requests a full layout.
   */
  public void scheduleLayout() {
    boolean postOnAnimation = RecyclerView.n1;
    RecyclerView recyclerView = (RecyclerView) target;
    if (postOnAnimation && recyclerView.t && recyclerView.s) {
      // reading the registry loads the view helper before posting
      WeakHashMap registry = ViewKeyDispatcher.registry;
      recyclerView.postOnAnimation(recyclerView.i);
    }
    else {
      recyclerView.A_3 = true;
      recyclerView.requestLayout();
    }
  }
}

// Library-only part of app.ui.LayoutRequester (recyclerview RecyclerViewDataObserver.triggerUpdateProcessor), moved out of
// the build: the real recyclerview jar holds this code. Lines kept verbatim from the first commit.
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

package app.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The detector sees every event but never claims it, and onTouchEvent does nothing.
 */
public final class GestureTouchListener implements RecyclerView.OnItemTouchListener {
  public final GestureDetector gestureDetector;

  public GestureTouchListener(GestureDetector gestureDetector) {
    this.gestureDetector = gestureDetector;
  }

  // feeds the detector without intercepting the touch
  @Override
  public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
    this.gestureDetector.onTouchEvent(event);
    return false;
  }

  @Override
  public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {}

  /** Nothing to release: the detector keeps no state that a disallow request would have to drop. */
  @Override
  public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
}

package app.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The detector sees every event but never claims it, and a does nothing.
 */
public final class GestureTouchListener implements u1.V_2 {
  public final GestureDetector gestureDetector;

  public GestureTouchListener(GestureDetector gestureDetector) {
    this.gestureDetector = gestureDetector;
  }

  // feeds the detector without intercepting the touch
  @Override
  public boolean b(MotionEvent event) {
    this.gestureDetector.onTouchEvent(event);
    return false;
  }

  @Override
  public void a(MotionEvent event) {}
}

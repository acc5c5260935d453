/*
 * Keeps a view's padding equal to its padding at construction plus the current system insets. The
 * bottom also covers a separately reported bottom inset. applyBottomInset computes the targets and
 * tells the insets listener the top and visible bottom insets. Only when the padding really
 * changes does it set the padding, report the new bottom offset to the host fragment and request a
 * relayout of its message list. insets and expanded are read there but not changed.
 */
package app.ui;

import android.view.View;

import androidx.core.graphics.Insets;

import app.gesture.GestureTracker;

public final class ViewPaddingHelper {
  public final View view;
  public final RemarkCallbacks host;
  public final int paddingLeft;
  public final int paddingTop;
  public final int paddingRight;
  public final int paddingBottom;
  public OverlayHolder insetsListener;
  public boolean expanded;
  public int bottomInset;
  public int bottomPadding;
  public Insets insets = Insets.NONE;
  public final GestureTracker gestureTracker = new GestureTracker();

  public ViewPaddingHelper(View view, RemarkCallbacks host) {
    this.view = view;
    this.host = host;
    // Base padding is captured once, and each call adds insets to it, so repeated calls do not
    // accumulate.
    paddingLeft = view.getPaddingLeft();
    paddingTop = view.getPaddingTop();
    paddingRight = view.getPaddingRight();
    paddingBottom = view.getPaddingBottom();
  }

  public void applyBottomInset(int next) {
    // Negative values are clamped to 0.
    bottomInset = Math.max(0, next);
    var visibleInset = insets.bottom;
    // Collapsed, the bottom takes the larger value: system inset 48 with bottomInset 300 gives
    // 300, and with bottomInset 20 gives 48. Expanded, it uses bottomInset only, for example 20.
    var targetBottom = expanded ? bottomInset : Math.max(visibleInset, bottomInset);
    // When expanded without an own bottom inset, the listener gets no visible inset
    var targetVisibleInset = expanded && bottomInset == 0 ? 0 : visibleInset;
    var targetLeft = paddingLeft + insets.left;
    var targetTop = paddingTop + insets.top;
    var targetRight = paddingRight + insets.right;
    var targetBottomPadding = paddingBottom + targetBottom;
    // Holds the extra bottom amount without the base padding.
    bottomPadding = targetBottom;
    var listener = insetsListener;
    if (listener != null) {
      // The listener is called on every call, even when the padding ends up unchanged.
      listener.applyInsets(insets.top, targetVisibleInset);
    }
    // Unchanged padding returns early, skipping the host offset update and the relayout.
    if (view.getPaddingLeft() == targetLeft
        && view.getPaddingTop() == targetTop
        && view.getPaddingRight() == targetRight
        && view.getPaddingBottom() == targetBottomPadding) {
      return;
    }
    view.setPadding(targetLeft, targetTop, targetRight, targetBottomPadding);
    var fragment = host.owner;
    fragment.updatePanelOffset(targetBottom);
    var recycler = fragment.messageList;
    if (recycler != null) {
      recycler.requestLayout();
    }
  }
}

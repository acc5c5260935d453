/*
 * A callback with one method that receives the checked state after a toggle.
 */
package app.ui;

public interface ToggleCallback {
  void onToggled(boolean checked);
}

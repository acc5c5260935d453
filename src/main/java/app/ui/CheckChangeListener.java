/*
 * Passes a compound button's checked change to GroupInfoFragment.toggleSetting. Kind 0 maps to
 * setting 1 and any other kind to setting 2, and nothing happens while the owner's
 * suppressListener flag is set.
 */
package app.ui;

import android.widget.CompoundButton;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

  public final GroupInfoFragment owner;

  public final int kind;

  public CheckChangeListener(
      GroupInfoFragment owner, int kind) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override public final void onCheckedChanged(CompoundButton button, boolean checked) {
    switch (kind) {
      case 0 -> {
        if (!owner.suppressListener) owner.toggleSetting(1, checked);
      }
      default -> {
        if (!owner.suppressListener) owner.toggleSetting(2, checked);
      }
    }
  }
}

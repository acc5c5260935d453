/*
 * Dispatches clicks on the group member picker by action number. 0 goes back, 1 confirms or
 * switches to multiple selection, and 2 or any other value loads more members.
 */
package app.ui;

import android.view.View;

public final class HostClickListener implements View.OnClickListener {
  public final int action;
  public final GroupMemberPickerFragment host;

  public HostClickListener(GroupMemberPickerFragment host, int action) {
    this.action = action;
    this.host = host;
  }

  @Override
  public void onClick(View view) {
    switch (action) {
      case 0:
        host.requireActivity().getOnBackPressedDispatcher().onBackPressed();
        return;
      case 1: {
        var host = this.host;
        if (host.multiple) {
          var role = host.initialRole;
          var selection = host.selection;
          // With no initial role, confirming needs any selection; with one, it needs at least one
          // change. Items marked changed true and false go to notifyResult separately.
          if (role == null ? !selection.selected.isEmpty() : !selection.changes.isEmpty()) {
            host.notifyResult(selection.itemsWithChange(true), selection.itemsWithChange(false));
          }
        } else if (host.mode == 3) {
          host.multiple = true;
          host.refreshPicker();
        }
        return;
      }
      case 2:
        host.loadMore();
        return;
      default:
        host.loadMore();
        return;
    }
  }
}

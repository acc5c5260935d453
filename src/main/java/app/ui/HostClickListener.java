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
        if (host.editMode) {
          var role = host.initialRole;
          var selection = host.selection;
          // Without an initial role, any selection counts. With one, only changed items count, so
          // nothing is applied when nothing changed.
          if (role == null ? !selection.selectedItems.isEmpty() : !selection.changedItems.isEmpty()) {
            host.applyChanges(selection.changes(true), selection.changes(false));
          }
        } else if (host.loadState == 3) {
          host.editMode = true;
          host.updateEditState();
        }
        return;
      }
      case 2:
        host.reload();
        return;
      // Action 2 and any higher action both reload.
      default:
        host.reload();
        return;
    }
  }
}

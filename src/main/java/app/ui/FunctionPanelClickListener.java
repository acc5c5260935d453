/*
 * Forwards taps on a function panel's buttons to the compose screen that owns it. The panel's
 * actions listener is cast to ComposeListener, and its owner opens the album picker (0), the
 * camera (1), a file picker (2), the card picker (3) or, for any other action, the location
 * picker. Every branch does nothing when the panel has no actions listener.
 */
package app.ui;

import android.view.View;

import com.melnobex.sdk.ui.PopoFunctionPanelView;

public final class FunctionPanelClickListener implements View.OnClickListener {
  public final PopoFunctionPanelView panel;
  public final int action;

  public FunctionPanelClickListener(PopoFunctionPanelView panel, int action) {
    this.action = action;
    this.panel = panel;
  }

  @Override
  public final void onClick(View view) {
    switch (action) {
      case 0: {
          ComposeListener actions = (ComposeListener) panel.actions;
          if (actions != null) ((ComposeListener) actions).owner.showAlbumPicker();
          break;
      }
      case 1: {
          ComposeListener actions = (ComposeListener) panel.actions;
          if (actions != null) ((ComposeListener) actions).owner.showCamera();
          break;
      }
      case 2: {
          ComposeListener actions = (ComposeListener) panel.actions;
          if (actions != null) ((ComposeListener) actions).owner.filePickerLauncher.launch(new String[]{"*/*"});
          break;
      }
      case 3: {
          ComposeListener actions = (ComposeListener) panel.actions;
          if (actions != null) ((ComposeListener) actions).owner.showCardPicker();
          break;
      }
      default: {
          ComposeListener actions = (ComposeListener) panel.actions;
          if (actions != null) ((ComposeListener) actions).owner.showLocationPicker();
          break;
      }
    }
  }
}

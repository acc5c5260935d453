/*
 * Routes clicks from a share screen's action bar to a ShareFragment: action 0 closes the hosting
 * activity, and any other action either reloads the shared items when there is no session yet or
 * submits the current non-blank query.
 */
package app.ui;

import android.view.View;

import app.chat2.MainThreadTask;

public final class ActionBarClickListener implements View.OnClickListener {
  public final ShareFragment host;
  public final int action;

  public ActionBarClickListener(ShareFragment host, int action) {
    this.action = action;
    this.host = host;
  }

  @Override
  public final void onClick(View view) {
    switch (action) {
      case 0:
        ShareFragment host = this.host;
        if (!host.finished) host.requireActivity().finish();
        break;
      default:
        ShareFragment share = this.host;
        // Taps are ignored after the fragment has finished or while a load is pending, so repeated
        // taps cannot start a second load.
        if (share.finished || share.pending) break;
        if (share.session == null) {
          // The pending flag is set and the old error cleared before updateUi, so the loading
          // state shows before loadSharedItems starts.
          share.pending = true;
          share.error = null;
          share.updateUi();
          share.loadSharedItems();
          break;
        }
        if (!share.query.trim().isEmpty()) {
          // Any scheduled poll is cancelled and dropped so it cannot run after the query has been
          // submitted directly.
          MainThreadTask task = share.pollTask;
          if (task != null) share.handler.removeCallbacks(task);
          share.pollTask = null;
          share.submitQuery();
        }
        break;
    }
  }
}

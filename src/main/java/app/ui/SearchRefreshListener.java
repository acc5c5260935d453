/*
 * Serves the friend picker's pull-to-refresh and a section selection callback. A refresh during a
 * search reruns the query. Without a group session, a refresh creates the sessions and attaches
 * the search listener. Otherwise it asks the session for more, and stops the spinner with a toast
 * only when that call throws.
 */
package app.ui;

import android.widget.Toast;

import app.chat2.ProtocolException;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class SearchRefreshListener implements SwipeRefreshLayout.OnRefreshListener, ShareCallback {
  public final FriendPickerFragment owner;

  public SearchRefreshListener(FriendPickerFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onSelected(String removedId) {
    // Scrolling to a section is ignored while busy or while a query is entered.
    if (owner.directoryPicker == null || owner.busy || !owner.query.isEmpty()) {
      return;
    }
    owner.directoryPicker.scrollToSection(removedId);
  }

  @Override
  public void onRefresh() {
    var owner = this.owner;
    if (!owner.query.isEmpty()) {
      // Stops the spinner at once, because this branch does not start a load of its own.
      owner.refreshLayout.setRefreshing(false);
      owner.onQueryChanged();
      return;
    }
    var session = owner.groupSession;
    if (session == null) {
      owner.refreshLayout.setRefreshing(false);
      owner.ensureSessions();
      // The search listener is attached only if ensureSessions actually produced a group session.
      if (owner.groupSession != null) {
        owner.groupSession.addListener(owner.searchViewListener);
      }
      return;
    }
    try {
      session.loadMore();
    } catch (ProtocolException e) {
      owner.refreshLayout.setRefreshing(false);
      var message = ViewUtils.getFailureMessageRes(e);
      var context = owner.getContext();
      if (context != null) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
      }
    }
  }
}

/*
 * Takes unread counts for an ItemListFragment: it stores the notices count as the fragment's
 * viewMode, then rebuilds the friends adapter's items from the last directory state.
 */
package app.ui;

import app.chat2.DirectoryState;
import app.chat2.UnreadCounts;
import app.chat2.ProtocolException;
import app.chat2.UnreadCountListener;

public final class PreviewStateListener implements UnreadCountListener {
  public final ItemListFragment owner;

  public PreviewStateListener(ItemListFragment owner) { this.owner = owner; }

  @Override
  public final void onUnreadCount(UnreadCounts count) {
    ItemListFragment fragment = this.owner;
    fragment.viewMode = count.notices;
    DirectoryState state = fragment.lastState;
    FriendsAdapter adapter = fragment.adapter;
    // Until both the adapter and a state exist, nothing is rebuilt, but the count is already
    // stored for the next rebuild.
    if (adapter == null || state == null) return;
    int viewMode;
    // The adapter mode is 2 while a token is being fetched; when operation 3 failed, it is 3 if
    // the error's code category is not 4; in every other case it is 1.
    if (state.fetchingToken) viewMode = 2;
    else if (state.errorOperation == 3) {
      ProtocolException error = state.error;
      viewMode = error != null && error.code.category != 4 ? 3 : 1;
    }
    else viewMode = 1;
    adapter.buildItems(state.items, state.hasMore, viewMode, fragment.viewMode);
  }
}

/*
 * Routes directory state updates to one of several fragments, chosen by the kind number given at
 * construction. It also serves as the Runnable tick for a call screen. Kinds 0 to 3 cast the
 * stored fragment to a fixed type, and every other kind treats it as a GroupChatFragment. The
 * fragment constructor leaves callActivity null and the call-screen constructor leaves fragment
 * null. So run needs an instance from the second constructor, and onEvent needs one from the
 * first.
 */
package app.ui;

import android.view.View;

import androidx.fragment.app.Fragment;

import app.chat2.DirectoryState;
import app.chat2.Listener;
import app.chat2.ListUtils;
import com.melnobex.host.R;

import com.melnobex.sdk.ui.PopoCallActivity;

public final class CallbackDispatcher implements Listener, Runnable {
  /**
   * In onEvent: 0 is the member picker, 1 the item list, 2 the friend picker, 3 the group list,
   * and any other value the group chat.
   */
  public final int kind;
  public final Fragment fragment;
  /** Call screen of kind 19, the call duration ticker; null for the fragment kinds. */
  public final PopoCallActivity callActivity;

  public CallbackDispatcher(int kind, Fragment fragment) {
    this.kind = kind;
    this.fragment = fragment;
    this.callActivity = null;
  }

  /** Kind 19: ticks the call duration of a call screen while posted on its main handler. */
  public CallbackDispatcher(int kind, PopoCallActivity callActivity) {
    this.kind = kind;
    this.fragment = null;
    this.callActivity = callActivity;
  }

  /**
   * Kind 19 tick: redraws the call views, whose duration counts on while the call is active;
   * updateCallViews posts the next tick one second later only then.
   */
  @Override
  public void run() {
    PopoCallActivity activity = callActivity;
    // Without callInfo, updateCallViews is not called, so this tick posts no further tick.
    if (activity.callInfo != null) {
      activity.updateCallViews(activity.callInfo);
    }
  }

  @Override
  public void onEvent(DirectoryState state) {
    switch (kind) {
      case 0: {
        var picker = (GroupMemberPickerFragment) fragment;
        // Returns before storing the state, so memberList keeps the previous state while the
        // picker view is not bound.
        if (picker.picker == null) {
          return;
        }
        picker.memberList = state;
        var items = picker.filterVisible(state);
        for (var member : items) {
          // A repeated user id overwrites the earlier record. On every update, each visible
          // member's selection is reset to whether its role equals initialRole.
          picker.recordsById.put(member.user.userId, member);
          var item = picker.toMemberItem(member);
          picker.selection.setSelected(item, member.role == picker.initialRole);
        }
        picker.updatePickerItems();
        picker.updateActionButton();
        // The picker stays visible with zero items when allowEveryone is set, initialRole is null
        // and the search text is empty.
        var contentVisible = !items.isEmpty()
            || (picker.allowEveryone && picker.initialRole == null && picker.searchText.isEmpty());
        picker.picker.setVisibility(contentVisible ? View.VISIBLE : View.GONE);
        if (contentVisible) {
          picker.loadingView.showContent();
        } else {
          var busy = state.refreshing || state.loadingMore;
          picker.progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
          // Checked in order: the loading text while refreshing or loading more; then, with no
          // error, the no-members text for an empty search or the no-match text otherwise; else
          // the load-failed text. For example, not busy, no error and search "ab" gives the
          // no-match text.
          var textId = busy
              ? R.string.msg_loadingMemberSelector_2
              : state.error == null
                  ? picker.searchText.isEmpty()
                      ? R.string.msg_noMemberSelector
                      : R.string.msg_noMatchingMemberSelector
                  : R.string.msg_loadMemberSelectorFailed;
          picker.statusText.setText(textId);
          // doneView is clickable only after a failed load that is no longer busy.
          picker.doneView.setClickable(!busy && state.error != null);
          if (state.refreshing) {
            picker.loadingView.showLoading();
          } else {
            picker.loadingView.showEmpty();
          }
        }
        // fetchingToken wins over errorOperation 3 when both hold.
        if (state.fetchingToken) {
          picker.emptyText.setVisibility(View.VISIBLE);
          picker.emptyText.setText(R.string.msg_userSelect);
          picker.emptyText.setClickable(false);
        } else if (state.errorOperation == 3) {
          picker.emptyText.setVisibility(View.VISIBLE);
          picker.emptyText.setText(R.string.msg_groupSelect);
          picker.emptyText.setClickable(true);
        } else {
          picker.emptyText.setVisibility(View.GONE);
        }
        return;
      }
      case 1: {
        ((ItemListFragment) fragment).applyState(state);
        return;
      }
      case 2: {
        var chooser = (FriendPickerFragment) fragment;
        chooser.directoryState = state;
        var items = ViewUtils.toDisplayItems(state.items);
        chooser.selectionStore.submitItems(items);
        // With a query and a searchable state, the pending search is cancelled and searchSequence
        // is bumped. Results are then taken by filtering the new state locally, and searching and
        // lastError are cleared.
        if (!chooser.query.isEmpty() && ViewUtils.isSearchable(state)) {
          chooser.cancelPendingSearch();
          chooser.searchSequence++;
          var session = chooser.imSession;
          if (session != null) {
            session.resetSession();
          }
          chooser.searchResults = ViewUtils.filterMembers(chooser.directoryState, chooser.query);
          chooser.searching = false;
          chooser.lastError = null;
        } else if (!chooser.query.isEmpty() && chooser.searching) {
          chooser.searchResults = ViewUtils.filterMembers(chooser.directoryState, chooser.query);
        }
        chooser.refreshUi();
        return;
      }
      case 3: {
        ((GroupListFragment) fragment).applyState(state);
        return;
      }
      default: {
        var chat = (GroupChatFragment) fragment;
        var searchAdapter = chat.adapter;
        // Returns before storing sessionState while the adapter or list view is not bound.
        if (searchAdapter == null || chat.recyclerView == null) {
          return;
        }
        chat.sessionState = state;
        var items = ListUtils.unmodifiableCopy(state.items);
        // The adapter is replaced and notified only when the copied list differs by equals, so an
        // unchanged update causes no full rebind.
        if (!searchAdapter.items.equals(items)) {
          searchAdapter.items = items;
          searchAdapter.notifyDataSetChanged();
        }
        var items2 = state.items;
        // Branches are checked in order: loading with no items, error with no items, idle and
        // empty, then content. With items present, content shows even when there is an error.
        var loadingNew = items2.isEmpty() && (state.refreshing || state.loadingMore);
        var idle = items2.isEmpty() && !loadingNew && state.error == null;
        if (loadingNew) {
          chat.loadingBar.setVisibility(View.VISIBLE);
          chat.statusText.setText(R.string.msg_loadingMemberSelector_2);
          chat.retryLayout.setClickable(false);
          if (state.refreshing) {
            chat.stateView.showLoading();
          } else {
            chat.stateView.showEmpty();
          }
        } else if (state.error != null && items2.isEmpty()) {
          chat.loadingBar.setVisibility(View.GONE);
          chat.statusText.setText(GroupChatFragment.errorMessage(state.error));
          // The retry area is clickable only when state.open is set.
          chat.retryLayout.setClickable(state.open);
          chat.stateView.showEmpty();
        } else if (idle) {
          chat.loadingBar.setVisibility(View.GONE);
          chat.statusText.setText(
              chat.searchInput != null && chat.searchInput.length() > 0
                  ? R.string.msg_noMatchingMemberSelector
                  : R.string.msg_noMemberSelector);
          chat.retryLayout.setClickable(false);
          chat.stateView.showEmpty();
        } else {
          chat.stateView.showContent();
        }
        if (state.fetchingToken) {
          chat.actionView.setVisibility(View.VISIBLE);
          chat.actionView.setText(R.string.msg_userSelect);
          chat.actionView.setClickable(false);
        } else if (state.error != null && !items2.isEmpty()) {
          chat.actionView.setVisibility(View.VISIBLE);
          chat.actionView.setText(R.string.msg_groupSelect);
          chat.actionView.setClickable(true);
        } else {
          chat.actionView.setVisibility(View.GONE);
        }
        return;
      }
    }
  }
}

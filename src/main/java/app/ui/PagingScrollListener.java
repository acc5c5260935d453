package app.ui;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat2.DirectoryState;
import app.chat2.MemberDirectory;
import app.chat2.ProtocolException;

public final class PagingScrollListener extends RecyclerView.OnScrollListener {
  public final int mode;
  public final Fragment host;
  public final LinearLayoutManager layoutManager;

  public PagingScrollListener(Fragment host, LinearLayoutManager layoutManager, int mode) {
    this.mode = mode;
    this.host = host;
    this.layoutManager = layoutManager;
  }

  @Override
  public final void onScrolled(RecyclerView recyclerView, int dx, int newState) {
    // Mode 0 expects a ConversationSearchFragment host, and any other mode expects a GroupChatFragment.
    switch (mode) {
      case 0:
        {
          int last = layoutManager.findLastVisibleItemPosition();
          ConversationSearchFragment list = (ConversationSearchFragment) host;
          // The next page is requested within 4 rows of the end, one at a time. loadingMore is set
          // first, so repeated scroll events do not fire again.
          if (last >= list.results.size() - 4
              && list.hasMore
              && !list.loading
              && !list.searching) {
            String cursor = list.lastQuery;
            if (cursor != null) {
              list.searching = true;
              list.search(cursor);
            }
          }
          break;
        }
      default:
        // Idle (0) is ignored, so loading only reacts while the list is dragging or settling.
        if (newState <= 0) {
          return;
        }
        int last = layoutManager.H0();
        GroupChatFragment chat = (GroupChatFragment) host;
        if (last < chat.adapter.items.size() - 5) {
          return;
        }
        MemberDirectory session = chat.session;
        DirectoryState state = chat.sessionState;
        if (session == null || state == null || !state.hasMore()) {
          return;
        }
        try {
          session.fetchNextToken();
        } catch (ProtocolException ignored) {
        }
        break;
    }
  }
}

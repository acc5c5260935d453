/*
 * Extends the linear layout so that each completed layout pass reconciles the conversation page's
 * pending work with the rows now on screen. A pending highlight is finished, retried through a
 * posted ScrollHighlightRunnable, or dropped. Following of the latest message may then resume and
 * the new-messages button is refreshed. Then an anchor dispatch or a bottom scroll is started, the
 * entry pre-draw listener is installed when needed, visible messages are marked read and any
 * scroll restore is reposted, all on state held by the ConversationFragment.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat2.ConversationSession;
import app.chat2.SearchSnapshot;
import app.dispatch.DispatchTask;

public final class MessageLayoutManager extends LinearLayoutManager {
  /**
   * The page whose fields are read and changed after every layout; the manager keeps no state of
   * its own.
   */
  public final ConversationFragment chatPage;

  public MessageLayoutManager(ConversationFragment fragment) {
    super(fragment.requireContext());
    this.chatPage = fragment;
  }

  @Override
  public void onLayoutCompleted(RecyclerView.State state) {
    super.onLayoutCompleted(state);
    ConversationFragment chatPage = this.chatPage;
    String highlightedId = chatPage.highlightedId;
    int position;
    // If a list part or the snapshot is missing, the highlight is neither cleared nor retried and
    // waits for a later layout.
    if (highlightedId != null
        && chatPage.messageList != null
        && chatPage.messageLayoutManager != null
        && chatPage.messageAdapter != null) {
      SearchSnapshot snapshot = chatPage.state;
      if (snapshot != null) {
        // A highlight belongs to the snapshot it was requested for; a different sequence or source
        // id, or an inactive snapshot, drops it.
        if (snapshot.sequence == chatPage.highlightTime
            && highlightedId.equals(snapshot.sourceId)
            && chatPage.state.active) {
          position = chatPage.messageAdapter.indexOfKey(highlightedId);
          // Index -1 means the adapter lacks the key and is treated like a row that is not laid
          // out.
          if ((position == -1 ? null : chatPage.messageLayoutManager.findViewByPosition(position)) != null) {
            chatPage.clearHighlight();
            if (highlightedId.equals(chatPage.readingMessageId)) {
              chatPage.readingMessageId = null;
            } else if (chatPage.messageList != null
                && chatPage.messageAdapter != null
                && chatPage.state != null) {
              String key = chatPage.messageAdapter.getKey(position);
              long sequence = chatPage.state.sequence;
              if (key != null) {
                RecyclerView recyclerView = chatPage.messageList;
                // Posted so it runs after this layout pass, carrying the current snapshot sequence
                // and the adapter's key at that position.
                recyclerView.post(new ScrollHighlightRunnable(chatPage, recyclerView, sequence, key, 1));
              }
            }
          } else if (chatPage.highlightOffset++ >= 2) {
            // gives up after a few attempts to bring the highlighted message into view
            chatPage.clearHighlight();
          } else {
            // highlightOffset is compared before it grows: from 0, the misses at 0 and 1 each post
            // a retry and the third miss clears the highlight.
            long sequence = chatPage.highlightTime;
            RecyclerView recyclerView = chatPage.messageList;
            recyclerView.post(new ScrollHighlightRunnable(chatPage, recyclerView, sequence, highlightedId, 0));
          }
        } else {
          chatPage.clearHighlight();
        }
      }
    }
    if (chatPage.messageList != null && chatPage.state != null) {
      boolean followingLatest = chatPage.followingLatest;
      boolean userIdle = chatPage.messageList.getScrollState() == 0;
      boolean jumpPending = chatPage.hasPendingJump();
      // highlightedId is read again because clearHighlight above may have changed it; cond is 0
      // only with no jump and no highlight.
      int cond = !jumpPending && chatPage.highlightedId == null ? 0 : 1;
      boolean reachesLatest = chatPage.state.reachesLatest();
      boolean atLatest = chatPage.isLatestVisible();
      // Following resumes only while the list is idle (scroll state 0), no jump or highlight is
      // pending, the window reaches the latest message and that message is visible.
      if (!followingLatest && userIdle && cond == 0 && reachesLatest && atLatest) {
        chatPage.setFollowingLatest(true);
        chatPage.newMessagesButton.setVisibility(8);
        chatPage.markVisibleMessagesRead();
      }
      // The new-messages button is checked again on the rows as laid out (a submitted list or a
      // jump changes what is on screen only at this layout).
      chatPage.updateNewMessageButton(chatPage.state);
    }
    // The flag is reset before posting, so one anchor change posts one dispatch; the bottom scroll
    // is scheduled only when no anchor changed.
    if (chatPage.anchorChanged) {
      chatPage.anchorChanged = false;
      chatPage.smoothScrolling = true;
      View root = chatPage.messageList;
      ConversationSession cs = chatPage.session;
      root.post(new DispatchTask(this, root, cs, 21));
    } else {
      chatPage.scheduleScrollToBottom();
    }
    if (chatPage.entryPending && !chatPage.entryPresented) {
      chatPage.installPreDrawListener();
    }
    chatPage.markVisibleMessagesRead();
    // Removing before posting keeps at most one restore runnable queued however many layouts
    // occur.
    if (chatPage.scrollRestorePending) {
      View root = chatPage.messageList;
      DelayedAction runnable = chatPage.restoreScrollRunnable;
      root.removeCallbacks(runnable);
      chatPage.messageList.post(runnable);
    }
  }
}

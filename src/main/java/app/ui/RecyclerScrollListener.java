package app.ui;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat2.DirectoryState;
import app.chat2.ProtocolException;
import app.chat2.SearchSnapshot;

import com.melnobex.sdk.ui.DirectoryPickerView;

/**
 * The kind value fixes the owner type: 0 group member picker, 1 conversation, 2 item list, 3
 * conversation list, 4 notices, 5 groups, and any other value u1.v. The owner must match or the
 * casts fail.
 */
public final class RecyclerScrollListener extends RecyclerView.OnScrollListener {
   public final int kind;
   public final Object owner;

   public RecyclerScrollListener(int kind, Object owner) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public void onScrollStateChanged(RecyclerView recyclerView, int state) {
      switch(this.kind) {
         case 1:
            ConversationFragment fragment = (ConversationFragment)this.owner;
            boolean idle;
            // State 1 is a user drag. It drops programmatic positioning, records the current
            // snapshot's seq in appliedStateSeq, stops following the latest message and sets
            // initialScrollDone for the next idle.
            if(state == 1) {
               fragment.anchorChanged = false;
               fragment.smoothScrolling = false;
               fragment.readingMessageId = null;
               SearchSnapshot snapshot = fragment.state;
               if(snapshot != null && snapshot.sourceId != null) {
                  fragment.appliedStateSeq = snapshot.sequence;
               }

               fragment.clearHighlight();
               fragment.setFollowingLatest(false);
               fragment.initialScrollDone = true;
               return;
            }

            if(state == 0) {
               idle = true;
            } else {
               idle = false;
            }

            if(idle) {
               ConversationFragment.onSmoothScrollIdle(fragment);
            }

            if(idle) {
               fragment.markVisibleMessagesRead();
            }

            // Following is recomputed only while initialScrollDone is set. It stays on only if the
            // snapshot is at latest and the latest item is visible. A null snapshot counts as not
            // following.
            if(idle && fragment.initialScrollDone) {
               boolean following = true;
               SearchSnapshot current = fragment.state;
               if(current != null) {
                  boolean atLatest = current.isAtLatest();
                  boolean latestVisible = fragment.isLatestVisible();
                  if(!atLatest || !latestVisible) {
                     following = false;
                  }
               } else {
                  following = false;
               }

               fragment.setFollowingLatest(following);
               fragment.loadOlderIfNeeded();
               fragment.loadNewerIfNeeded();
               SearchSnapshot latest = fragment.state;
               if(latest != null) {
                  fragment.updateNewMessageButton(latest);
               }
            }

            // Cleared on every idle, so the block above runs again only after something sets the
            // flag once more.
            if(idle) {
               fragment.initialScrollDone = false;
            }
            break;
         case 3:
            // Close an open swipe row when the user starts dragging.
            if(state == 1) {
               ConversationAdapter adapter = ((ConversationListFragment)this.owner).adapter;
               if(adapter != null) {
                  SwipeRevealLayout openLayout = adapter.rowView;
                  if(openLayout != null) {
                     // Only the one open row is closed, animated, when a drag begins.
                     openLayout.setOpen(false, true);
                     return;
                  }
               }
            }
            break;
      }
   }

   @Override
   public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      switch(this.kind) {
         case 0:
            // Paging is considered only for downward scrolls (dy > 0).
            if(dy > 0) {
               GroupMemberPickerFragment picker = (GroupMemberPickerFragment)this.owner;
               DirectoryPickerView pickerView = picker.pickerView;
               if(pickerView != null) {
                  ContactListAdapter contactAdapter = pickerView.contactAdapter;
                  LinearLayoutManager layoutManager = (LinearLayoutManager)pickerView.getLayoutManager();
                  if(contactAdapter != null && layoutManager != null && contactAdapter.items.size() > 0) {
                     // This always evaluates to 5. For example, with 40 items the next page loads
                     // once H0() reaches 35.
                     int threshold = Math.max(1, 5);
                     if(layoutManager.H0() >= contactAdapter.items.size() - threshold && picker.directoryClient != null) {
                        DirectoryState directoryState = picker.directoryState;
                        if(directoryState != null && directoryState.hasMore()) {
                           try {
                              picker.directoryClient.loadNextPage();
                              return;
                           } catch (ProtocolException e) {
                              return;
                           }
                        }
                     }
                  }
               }
            }
            break;
         case 1:
            ConversationFragment conversation = (ConversationFragment)this.owner;
            if(conversation.messageList != null) {
               conversation.markVisibleMessagesRead();
               // Direction is tracked only while initialScrollDone is set. Negative dy loads older
               // messages and positive dy loads newer ones. Visible messages are marked read on
               // every scroll.
               if(conversation.initialScrollDone && dy < 0) {
                  conversation.lastScrollDirection = -1;
                  SearchSnapshot older = conversation.state;
                  if(older != null) {
                     conversation.updateNewMessageButton(older);
                  }

                  conversation.loadOlderIfNeeded();
               } else if(conversation.initialScrollDone && dy > 0) {
                  conversation.lastScrollDirection = 1;
                  SearchSnapshot newer = conversation.state;
                  if(newer != null) {
                     boolean atLatest = newer.isAtLatest();
                     boolean latestVisible = conversation.isLatestVisible();
                     if(atLatest && latestVisible) {
                        conversation.setFollowingLatest(true);
                     }
                  }

                  conversation.loadNewerIfNeeded();
                  SearchSnapshot current = conversation.state;
                  if(current != null) {
                     conversation.updateNewMessageButton(current);
                  }
               }
            }
            break;
         case 2:
            if(dy > 0) {
               ItemListFragment itemList = (ItemListFragment)this.owner;
               if(itemList.layoutManager == null || itemList.dataSource == null) {
                  return;
               }

               RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
               // This triggers within 4 of the adapter count c(). For example, with 20 items it
               // fires from H0() = 16. Cases 3, 4 and 5 use the same margin.
               if(itemAdapter != null && itemList.layoutManager.findLastVisibleItemPosition() >= itemAdapter.getItemCount() - 4) {
                  ItemListFragment.loadNextPage(itemList);
               }
            }
            break;
         case 3:
            if(dy > 0) {
               ConversationListFragment conversationList = (ConversationListFragment)this.owner;
               if(conversationList.layoutManager == null || conversationList.adapter == null) {
                  return;
               }

               RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
               int lastVisible = conversationList.layoutManager.findLastVisibleItemPosition();
               if(listAdapter != null && lastVisible >= listAdapter.getItemCount() - 4) {
                  ConversationListFragment.pollRefresh(conversationList);
               }
            }
            break;
         case 4:
            if(dy > 0) {
               NoticeListFragment noticeList = (NoticeListFragment)this.owner;
               LinearLayoutManager noticeManager = noticeList.layoutManager;
               if(noticeManager != null && noticeList.adapter != null && noticeManager.findLastVisibleItemPosition() >= noticeList.adapter.getItemCount() - 4) {
                  noticeList.loadMore();
               }
            }
            break;
         case 5:
            if(dy > 0) {
               GroupListFragment groupList = (GroupListFragment)this.owner;
               LinearLayoutManager groupManager = groupList.layoutManager;
               if(groupManager != null && groupList.listAdapter != null && groupManager.H0() >= groupList.listAdapter.c() - 4) {
                  groupList.loadMore();
               }
            }
            break;
      }

   }
}

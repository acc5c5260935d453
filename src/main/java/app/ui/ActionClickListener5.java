/*
 * Handles taps on a swipeable conversation row, and the action number given at construction picks
 * the branch. Actions 0 to 2 close the row's swipe layout and pass the conversation to the
 * ConversationListFragment held as the dispatcher's target, together with a numeric code. Any
 * other action either closes an open row or opens the conversation screen.
 */
package app.ui;

import android.view.View;

import com.melnobex.sdk.ui.PopoNavigationActivity;

import app.chat2.ChatSdkDispatcher;
import app.chat2.Conversation;

public final class ActionClickListener5 implements View.OnClickListener {
  /**
   * Selects the onClick branch. 0, 1 and 2 each send a code to applyAction, and any other value is
   * the plain row tap.
   */
  public final int action;
  public final MessageRowHolder row;
  /**
   * Its target must be a ConversationListFragment, or the casts in onClick throw
   * ClassCastException.
   */
  public final ChatSdkDispatcher controller;
  public final Conversation item;

  public ActionClickListener5(MessageRowHolder row, ChatSdkDispatcher controller, Conversation item, int action) {
    this.action = action;
    this.row = row;
    this.controller = controller;
    this.item = item;
  }

  @Override
  public void onClick(View view) {
    switch (action) {
      case 0: {
        // Unlike actions 1 and 2, this closes with the second flag false. The code follows the
        // current pinned state: 2 when pinned, 1 otherwise.
        row.holder.setOpen(false, false);
        var code = item.pinned ? 2 : 1;
        ((ConversationListFragment) controller.target).applyAction(item, code);
        return;
      }
      case 1: {
        row.holder.setOpen(false, true);
        // Code 3 goes out while there are unread messages and 4 otherwise. For example, 5 unread
        // gives 3 and 0 unread gives 4.
        var code = item.unreadCount > 0 ? 3 : 4;
        ((ConversationListFragment) controller.target).applyAction(item, code);
        return;
      }
      case 2:
        row.holder.setOpen(false, true);
        ((ConversationListFragment) controller.target).applyAction(item, 7);
        return;
      default: {
        var layout = row.holder;
        // A tap on an open row only closes it, so the conversation screen is not launched while
        // the row's actions are showing.
        if (layout.open) {
          layout.setOpen(false, true);
        } else {
          var fragment = (ConversationListFragment) controller.target;
          // The row the adapter tracks in rowView is closed first, if there is one, before the
          // conversation screen is started.
          var openLayout = fragment.adapter.rowView;
          if (openLayout != null) {
            openLayout.setOpen(false, false);
          }
          fragment.startActivity(PopoNavigationActivity.conversationIntent(fragment.requireContext(), item.conversationId, null));
        }
        return;
      }
    }
  }
}

/*
 * Long-click handler whose owner and payload types depend on kind, cast without checks, so a
 * mismatched pairing throws ClassCastException. Kind 0 resends a message in a conversation. Kind 1
 * opens the action menu for a conversation-list entry.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

import app.chat2.ChatSdkDispatcher;
import app.chat2.Conversation;
import app.chat2.ForwardTarget;

import java.util.HashSet;

public final class LongClickAction implements View.OnLongClickListener {
    public final int kind;
    public final Object owner;
    public final Object payload;
    public LongClickAction(Object owner, int kind, Object payload) { this.kind = kind; this.owner = owner; this.payload = payload; }
    @Override public final boolean onLongClick(View ignored) {
        switch (kind) {
            // Consumes the long click after asking the fragment to resend the message with this
            // id.
            case 0: ((ConversationFragment) owner).resendMessage(((MessageItem) payload).messageId); return true;
            case 1: {
                ConversationListFragment fragment = (ConversationListFragment) ((ChatSdkDispatcher) owner).target;
                HashSet pending = fragment.pendingIds;
                Conversation conversation = (Conversation) payload;
                // A conversation whose id is in pendingIds gets a toast instead of the menu.
                if (pending.contains(conversation.conversationId)) {
                    fragment.showToast(2131820825);
                } else {
                    // Each of the first three labels switches with the conversation's pinned,
                    // unread (count above zero) and muted state. The fourth label is fixed, and
                    // choices go to DialogChoiceListener with kind 0.
                    CharSequence[] items = {fragment.getString(conversation.pinned ? 2131820834 : 2131820821),
                            fragment.getString(conversation.unreadCount > 0 ? 2131820802 : 2131820803),
                            fragment.getString(conversation.muted ? 2131820832 : 2131820817),
                            fragment.getString(2131820796)};
                    new AlertDialog.Builder(fragment.requireContext()).setTitle(conversation.name)
                            .setItems(items, new DialogChoiceListener(fragment, conversation, 0)).show();
                }
                return true;
            }
            // Any kind other than 0 or 1 expects a LinearLayout payload whose tag is a MemberViewHolder3.
            // The strip listener's result decides whether the long click is consumed.
            default: {
                ForwardTarget member = ((MemberViewHolder3) ((LinearLayout) payload).getTag()).member;
                return ((RecentTargetsBar) owner).listener.onItemLongClicked(member);
            }
        }
    }
}

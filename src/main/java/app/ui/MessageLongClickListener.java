/*
 * Long-click handler that opens a message's context menu through MessageViewHolder, passing along
 * the message, fragment and side flag.
 */
package app.ui;

import android.view.View;

public final class MessageLongClickListener implements View.OnLongClickListener {
    public final MessageItem item;
    public final ConversationFragment state;
    public final boolean left;
    public final int type;

    public MessageLongClickListener(MessageItem item, ConversationFragment state, boolean left, int type) {
        this.type = type;
        this.item = item;
        this.state = state;
        this.left = left;
    }

    @Override
    public final boolean onLongClick(View view) {
        // Every type value, including unlisted ones, leads to the same menu call and consumes the
        // event by returning true, so type does not change the outcome here.
        switch (type) {
            case 0:
                MessageViewHolder.buildAndShowMenu(view, item, state, left);
                return true;
            case 1:
                MessageViewHolder.buildAndShowMenu(view, item, state, left);
                return true;
            case 2:
                MessageViewHolder.buildAndShowMenu(view, item, state, left);
                return true;
            case 3:
                MessageViewHolder.buildAndShowMenu(view, item, state, left);
                return true;
            default:
                MessageViewHolder.buildAndShowMenu(view, item, state, left);
                return true;
        }
    }

}

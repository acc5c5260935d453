package app.ui;

import android.content.DialogInterface;
import androidx.fragment.app.Fragment;
import android.widget.Toast;

import app.chat2.Conversation;
import app.chat2.GroupProfileSession;
import app.chat2.GroupState;
import app.chat2.ProtocolException;

import java.util.List;

/**
 * Mode 0 handles the conversation action menu. Every other mode submits a member list for group
 * removal.
 */
public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Fragment target;
    public final Object payload;

    public DialogChoiceListener(Fragment fragment, Object obj, int mode) {
        this.mode = mode;
        this.target = fragment;
        this.payload = obj;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (mode) {
            case 0: {
                ConversationListFragment conversationListFragment = (ConversationListFragment) target;
                Conversation conversation = (Conversation) payload;
                // Items 0 to 2 each pick between two opposite actions based on the current state:
                // pinned, unread count and muted. Item 3 always sends action 7. Any other index is
                // ignored.
                if (which == 0) {
                    conversationListFragment.applyAction(conversation, conversation.pinned ? 2 : 1);
                    return;
                } else if (which == 1) {
                    conversationListFragment.applyAction(conversation, conversation.unreadCount > 0 ? 3 : 4);
                    return;
                } else if (which == 2) {
                    conversationListFragment.applyAction(conversation, conversation.muted ? 6 : 5);
                    return;
                } else if (which == 3) {
                    conversationListFragment.applyAction(conversation, 7);
                    return;
                } else {
                    return;
                }
            }
            default: {
                List list = (List) payload;
                GroupInfoFragment groupInfoFragment = (GroupInfoFragment) target;
                GroupProfileSession session = groupInfoFragment.conversation;
                GroupState currentGroupInfo = groupInfoFragment.currentGroupInfo();
                // The inviting flag blocks a second update while one is in flight. It is set
                // before the call and cleared here only when the call throws synchronously.
                if (session != null && currentGroupInfo != null && currentGroupInfo.canRemoveMember && !groupInfoFragment.inviting) {
                    groupInfoFragment.inviting = true;
                    try {
                        session.updateMembers(9, list, new TypedDelegate(2, groupInfoFragment));
                        return;
                    } catch (ProtocolException unused) {
                        groupInfoFragment.inviting = false;
                        Toast.makeText(groupInfoFragment.S(), 2131821080, 0).show();
                        return;
                    }
                }
                return;
            }
        }
    }
}

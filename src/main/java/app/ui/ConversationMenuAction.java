package app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import app.chat2.Conversation;
import app.chat2.ShareState;

import com.melnobex.host.R;

import java.util.ArrayList;

/**
 * Items of the conversation list's header menu (ViewUtils.showMoreMenu): 1 clears the unread
 * state of every listed conversation, 2 removes every listed conversation from the list after a
 * confirmation, 3 opens the system notification settings of the app. Each conversation goes
 * through the list's own row action (mark read 3, delete 7), so busy rows are skipped the same way.
 */
public final class ConversationMenuAction implements Runnable {
    public final int kind;
    public final Fragment fragment;

    public ConversationMenuAction(int kind, Fragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (!fragment.isAdded()) {
            return;
        }
        if (kind == 3) {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, fragment.requireContext().getPackageName());
            fragment.startActivity(intent);
            return;
        }
        ConversationListFragment list = (ConversationListFragment) fragment;
        ShareState state = list.state;
        if (state == null) {
            return;
        }
        ArrayList<Conversation> conversations = new ArrayList<>((java.util.List<Conversation>) state.conversations);
        if (kind == 1) {
            for (Conversation conversation : conversations) {
                if (conversation.unreadCount > 0) {
                    list.applyAction(conversation, 3);
                }
            }
            return;
        }
        if (conversations.isEmpty()) {
            return;
        }
        new AlertDialog.Builder(list.requireContext())
                .setTitle(R.string.conversation_menu_delete)
                .setPositiveButton(R.string.popo_confirm, (dialog, which) -> {
                    for (Conversation conversation : conversations) {
                        list.applyAction(conversation, 7);
                    }
                })
                .setNegativeButton(R.string.popo_cancel, null)
                .show();
    }
}

/*
 * Handles a click on a message item by action code: 0 resends by local id, 1 shows an image
 * preview, 2 plays audio, 3 opens the sender's profile, 4 opens a profile using item.B.serverUrl,
 * and any other code shows a popup menu. The two-argument constructor fixes the code at 5, which
 * falls to the menu branch.
 */
package app.ui;

import android.view.View;

import app.chat2.ImFacade;
import app.chat2.ProtocolException;
import app.chat2.SearchSnapshot;
import java.util.ArrayList;
import com.melnobex.host.R;

public final class ItemMenuListener implements View.OnClickListener {
    public final int action;
    public final ConversationFragment fragment;
    public final MessageItem item;

    public ItemMenuListener(ConversationFragment fragment, MessageItem item, int action) {
        this.action = action;
        this.fragment = fragment;
        this.item = item;
    }

    public ItemMenuListener(MessageItem item, ConversationFragment fragment) {
        this.action = 5;
        this.item = item;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0:
                fragment.resendMessage(item.localId);
                return;
            case 1:
                ImagePreviewDialog.newInstance(item.imageUrl).show(fragment.getParentFragmentManager(), "popo-image-preview");
                return;
            case 2:
                // Audio is skipped if the fragment has no player or state. The storage scope comes
                // from the current user's id.
                ConversationFragment conversation = fragment;
                AudioPlayer2 player = conversation.audioPlayer;
                SearchSnapshot state = conversation.state;
                if (player == null || state == null) {
                    return;
                }
                try {
                    player.play(item.id, item.audioUrl, ImFacade.getStorageScope((String) state.currentUser.userId));
                    return;
                } catch (ProtocolException e) {
                    // A ProtocolException from play is turned into a message resource and shown as
                    // a toast; playback does not start.
                    conversation.showToastRes(ConversationFragment.errorMessageRes(e));
                    return;
                }
            case 3:
                fragment.openMemberProfile(item.senderId);
                return;
            case 4:
                fragment.openMemberProfile(item.B.serverUrl);
                return;
            default:
                // The menu holds only resend (MenuAction code 7 falls back to resend).
                ArrayList<DelayedTask> menuActions = new ArrayList<>();
                menuActions.add(
                        new DelayedTask(R.string.save_attachment, R.drawable.ic_save,
                                new MenuAction(fragment, item, 7)));
                MessageViewHolder.showMenu(view, menuActions);
        }
    }
}

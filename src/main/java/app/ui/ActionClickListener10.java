/*
 * Runs one of three actions on a group mute fragment, chosen by the mode given at construction:
 * mode 0 goes back through the activity's back dispatcher, mode 1 sends a mute request for the
 * fragment's member, and any other mode either loads the conversation or commits the open session.
 * Mode 1 uses the fragment's saving flag so that taps during a pending request do nothing; this
 * listener clears the flag itself only when the call throws.
 */
package app.ui;

import android.view.View;
import android.widget.Toast;

import app.chat2.GroupProfileSession;
import app.chat2.ProtocolException;
import app.media.codec.MuteResultCallback;

public final class ActionClickListener10 implements View.OnClickListener {
    public final int mode;
    public final GroupMuteFragment owner;

    public ActionClickListener10(GroupMuteFragment groupMuteFragment, int i) {
        this.mode = i;
        this.owner = groupMuteFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                this.owner.requireActivity().getOnBackPressedDispatcher().onBackPressed();
                return;
            case 1:
                GroupMuteFragment groupMuteFragment = this.owner;
                GroupProfileSession conversationSubscription = groupMuteFragment.conversationSubscription;
                int selectedDuration = groupMuteFragment.selectedDurationSeconds();
                // A request is sent only when there is a session, the selected duration is not
                // negative, no save is in progress and canMute allows it; otherwise the tap is
                // ignored.
                if (conversationSubscription != null && selectedDuration >= 0 && !groupMuteFragment.saving && groupMuteFragment.canMute()) {
                    // The flag is set and the button refreshed before the call, so a second tap
                    // during the request fails the saving check above.
                    groupMuteFragment.saving = true;
                    groupMuteFragment.updateSaveButton();
                    try {
                        conversationSubscription.muteMember(groupMuteFragment.memberId, selectedDuration, new MuteResultCallback(groupMuteFragment, selectedDuration, 12));
                        return;
                    } catch (ProtocolException e) {
                        // A synchronous failure clears the flag so the user can retry, shows a
                        // toast and refreshes the button again.
                        groupMuteFragment.saving = false;
                        Toast.makeText(groupMuteFragment.requireContext(), 2131821099, 0).show();
                        groupMuteFragment.updateSaveButton();
                        return;
                    }
                } else {
                    return;
                }
            default:
                GroupMuteFragment groupMuteFragment2 = this.owner;
                GroupProfileSession groupProfileSession = groupMuteFragment2.conversationSubscription;
                // With no session open yet there is nothing to commit, so the conversation is
                // loaded instead.
                if (groupProfileSession == null) {
                    groupMuteFragment2.loadConversation();
                    return;
                }
                try {
                    groupProfileSession.commitSession();
                    return;
                } catch (ProtocolException protocolException) {
                    return;
                }
        }
    }
}

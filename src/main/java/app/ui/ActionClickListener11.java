/*
 * Handles taps on the group-invite preview screen, with the kind given to the constructor choosing
 * the action. Kind 0 sends a back press through the activity's dispatcher, and kind 1 reloads the
 * preview. Any other kind acts on the fragment's loaded invitePreview: it opens the conversation
 * when the user is already a member. Otherwise, when joining is allowed, it starts a join request
 * and stores the returned call on the fragment as previewCall.
 */
package app.ui;

import android.view.View;
import android.widget.Toast;

import app.chat2.ForwardResultCallback;
import app.chat2.GroupInviteQr;
import app.chat2.ImFacade;
import app.chat2.ProtocolException;

import com.melnobex.sdk.ui.PopoNavigationActivity;

public final class ActionClickListener11 implements View.OnClickListener {

    public final int kind;
    public final GroupInvitePreviewFragment owner;

    public ActionClickListener11(GroupInvitePreviewFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                owner.requireActivity().getOnBackPressedDispatcher().onBackPressed();
                return;
            case 1:
                owner.loadPreview();
                return;
            default:
                GroupInvitePreviewFragment fragment = owner;
                GroupInviteQr preview = fragment.invitePreview;
                // Nothing happens while no preview is loaded or a join is already pending, so a
                // second tap during a join sends no further request.
                if (preview != null && !fragment.joinPending) {
                    if (preview.isMember) {
                        PopoNavigationActivity.openConversation(fragment, preview.conversationId, null, true);
                        return;
                    }

                    if (preview.canJoin) {
                        // The flag is set before the redraw and before the request goes out; each
                        // of the two failure paths below clears it and redraws again.
                        fragment.joinPending = true;
                        fragment.showPreview(preview);

                        try {
                            // The callback receives the fragment and this preview, so the join
                            // outcome can be applied to the same screen.
                            fragment.previewCall = ImFacade.joinGroupByInvitation(fragment.payload, fragment.requestId, new ForwardResultCallback(fragment, preview, 15, false));
                            return;
                        } catch (ProtocolException ex) {
                            fragment.joinPending = false;
                            fragment.showPreview(preview);
                            // Both failure paths act the same way: they reset the flag, redraw,
                            // and show a short toast (duration 0).
                            Toast.makeText(fragment.requireContext(), 2131821030, 0).show();
                        } catch (IllegalArgumentException ex2) {
                            fragment.joinPending = false;
                            fragment.showPreview(preview);
                            Toast.makeText(fragment.requireContext(), 2131821030, 0).show();
                        }

                        return;
                    }
                }
        }
    }
}

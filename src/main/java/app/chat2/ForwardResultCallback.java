package app.chat2;

import android.widget.Toast;

import app.ui.GroupInvitePreviewFragment;

import com.melnobex.sdk.ui.PopoNavigationActivity;

/**
 * Result of joining a group from its invite QR (kind 15, ImFacade.joinGroupByInvitation): an
 * active membership opens the group chat; a pending one (approval needed) redraws the preview in
 * its waiting state; a failure re-enables the join button and says so. Handled once.
 */
public final class ForwardResultCallback implements ResultCallback3 {
    /** Kind of this callback: 15, the invite join. */
    public static final int KIND_GROUP_JOIN = 15;
    public final GroupInvitePreviewFragment fragment;
    /** The preview the join was started from, shown again on failure. */
    public final GroupInviteQr preview;
    public final int kind;
    /** Set once a result or failure has been handled; later ones are ignored. */
    public boolean delivered;

    public ForwardResultCallback(GroupInvitePreviewFragment fragment, GroupInviteQr preview, int kind, boolean delivered) {
        this.fragment = fragment;
        this.preview = preview;
        this.kind = kind;
        this.delivered = delivered;
    }

    /** Marks the join finished on the fragment; false when it was already handled. */
    public final boolean finish() {
        if (kind != KIND_GROUP_JOIN) {
            throw new IllegalStateException("No join result of kind " + kind);
        }
        if (delivered) {
            return false;
        }
        delivered = true;
        fragment.previewCall = null;
        fragment.joinPending = false;
        return true;
    }

    @Override
    public final void onResult(Object result) {
        if (!finish()) {
            return;
        }
        GroupInviteQr joined = (GroupInviteQr) result;
        fragment.invitePreview = joined;
        if (!fragment.isAdded()) {
            return;
        }
        // isMember: the membership is active, so the group's conversation opens.
        if (joined.isMember) {
            PopoNavigationActivity.openConversation(fragment, joined.conversationId, null, true);
            return;
        }
        fragment.showPreview(joined);
    }

    @Override
    public final void onFailure(ProtocolException error) {
        if (!finish() || !fragment.isAdded()) {
            return;
        }
        fragment.showPreview(preview);
        Toast.makeText(fragment.requireContext(), 2131821030, Toast.LENGTH_SHORT).show();
    }
}

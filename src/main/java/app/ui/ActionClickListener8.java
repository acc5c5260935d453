/*
 * Handles taps on the group member screen, with the kind given at construction choosing the
 * action: 0 submits the selected accounts, 1 goes back, and any other value refreshes. A
 * submission locks the fragment by setting readOnly and redrawing it. It then asks the session to
 * update members directly when the picker state allows adding, or else sends invitations that
 * carry a request id kept per account in the fragment's invitations map. If the call throws, the
 * lock is released and a retry toast is shown; otherwise the lock stays set after onClick returns.
 */
package app.ui;

import android.view.View;

import app.chat2.GroupInvitation;
import app.chat2.GroupProfileSession;
import app.chat2.GroupState;
import app.chat2.SessionSnapshot;
import app.chat2.ProtocolException;

import com.melnobex.sdk.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class ActionClickListener8 implements View.OnClickListener {
    public final int kind;
    public final GroupMemberFragment owner;

    public ActionClickListener8(GroupMemberFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        GroupMemberFragment fragment = owner;
        switch (kind) {
            case 0:
                // A set readOnly flag means an earlier submission still holds the lock, so
                // repeated taps send nothing.
                if (fragment.readOnly) {
                    return;
                }
                SelectionStore selection = fragment.selection;
                if (((LinkedHashMap) selection.selectedItems).isEmpty()) {
                    return;
                }
                // Without a members source there is nothing to send, so the tap is dropped before
                // the screen is locked.
                GroupProfileSession session = fragment.membersSource;
                if (session == null) {
                    return;
                }
                Map selected = (LinkedHashMap) selection.selectedItems;
                if (selected.isEmpty()) {
                    return;
                }
                // Lock and redraw before the request goes out; both catch blocks below undo this
                // so the user can try again.
                fragment.readOnly = true;
                fragment.refreshUi();
                SessionSnapshot snapshot = fragment.pickerState;
                GroupState update = snapshot == null ? null : (GroupState) snapshot.payload;
                // The direct update path is taken only when a snapshot exists and its payload
                // reports canAddMember; a null snapshot or payload falls through to invitations.
                if (update != null && update.canAddMember) {
                    ResultCallback3 callback = new ResultCallback3(fragment, 1);
                    try {
                        // The selected keys are copied into a new list, so the request does not
                        // hold the live key set.
                        session.updateMembers(8, new ArrayList(selection.selectedKeys()), callback);
                        return;
                    } catch (ProtocolException retryable) {
                        fragment.readOnly = false;
                        fragment.showToast(R.string.group_member_action_retry);
                        fragment.refreshUi();
                        return;
                    }
                }
                ArrayList invites = new ArrayList(selected.size());
                Iterator identifiers = selection.selectedKeys().iterator();
                while (identifiers.hasNext()) {
                    String account = (String) identifiers.next();
                    // The request id issued earlier for this account is reused, so a retried
                    // invite carries the same id; only accounts with no stored id get a fresh
                    // random UUID.
                    String requestId = (String) fragment.invitations.get(account);
                    if (requestId == null) {
                        requestId = UUID.randomUUID().toString();
                        fragment.invitations.put(account, requestId);
                    }
                    invites.add(new GroupInvitation(account, requestId));
                }
                try {
                    session.inviteMembers(invites, new ResultCallback3(fragment, 0));
                    return;
                } catch (IllegalArgumentException | ProtocolException retryable) {
                    fragment.readOnly = false;
                    fragment.showToast(R.string.group_invite_retry);
                    fragment.refreshUi();
                    return;
                }
            case 1:
                // Back is ignored while a submission holds the lock.
                if (!fragment.readOnly) {
                    fragment.requireActivity().getOnBackPressedDispatcher().onBackPressed();
                }
                return;
            default:
                fragment.onRefresh();
                return;
        }
    }
}

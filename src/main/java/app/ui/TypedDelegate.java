/*
 * One callback class whose integer type, fixed at construction, picks the screen it serves and how
 * the target object is cast. Types 0, 1 and 2 handle results and failures of asynchronous chat
 * requests for the group invite preview, group settings and group info screens. Type 3 only reacts
 * to fragment resumes. Each handler first clears the target's in-flight marker. It then touches
 * the UI only if the fragment still has a view or is still added. A reply that arrives after the
 * screen is gone still updates state without touching the UI.
 */
package app.ui;

import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.chat2.AdministratorResult;
import app.chat2.ConversationSnapshot;
import app.chat2.ErrorCode;
import app.chat2.GroupInviteQr;
import app.chat2.ProtocolException;
import app.chat2.ResultCallback3;

public class TypedDelegate extends FragmentManager.FragmentLifecycleCallbacks implements ResultCallback3 {
    public final int type;
    public Object target;

    public TypedDelegate(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    /**
     * Type 3, registered by PopoNavigationActivity on its fragment manager: whenever one of its
     * pages resumes, the activity re-posts its deferred post-resume work, as it does from its own
     * onPostResume.
     */
    @Override
    public void onFragmentResumed(FragmentManager fragmentManager, Fragment fragment) {
        if (this.type == 3) {
            ((com.melnobex.sdk.ui.PopoNavigationActivity) target).scheduleDeferred();
        }
    }

    @Override
    public void onFailure(ProtocolException error) {
        // Any type other than 0 and 1 lands in the default branch and is cast to the group info
        // fragment, which is where type 2 is handled.
        switch (this.type) {
            case 0:
                {
                    GroupInvitePreviewFragment fragment = (GroupInvitePreviewFragment) target;
                    // Clearing the pending call comes before the view check so it happens even
                    // when the view no longer exists.
                    fragment.previewCall = null;
                    if (fragment.contentView != null) {
                        ErrorCode code = error.code;
                        // Invite-invalid and member-limit codes each get their own message; every
                        // other error code falls back to a shared generic message.
                        fragment.showError(code == ErrorCode.GROUP_INVITE_INVALID ? 2131821028
                                : code == ErrorCode.GROUP_MEMBER_LIMIT_REACHED ? 2131821026 : 2131821037);
                    }
                    return;
                }
            case 1:
                {
                    GroupSettingsFragment fragment = (GroupSettingsFragment) target;
                    fragment.updatingAdmins = false;
                    if (fragment.isAdded()) {
                        Toast.makeText(fragment.requireContext(), 2131820965, 0).show();
                    }
                    return;
                }
            default:
                {
                    GroupInfoFragment fragment = (GroupInfoFragment) target;
                    fragment.inviting = false;
                    if (fragment.isAdded()) {
                        Toast.makeText(fragment.requireContext(), 2131821080, 0).show();
                    }
                    return;
                }
        }
    }

    @Override
    public void onResult(Object result) {
        // Type 3 matches no case here, so a result delivered to it is ignored.
        switch (type) {
            case 0:
                {
                    GroupInviteQr inviteResult = (GroupInviteQr) result;
                    GroupInvitePreviewFragment fragment = (GroupInvitePreviewFragment) target;
                    fragment.previewCall = null;
                    // The preview is stored on the fragment even when no view exists to show it.
                    fragment.invitePreview = inviteResult;
                    if (fragment.contentView != null) {
                        fragment.showPreview(inviteResult);
                    }
                    return;
                }
            case 1:
                {
                    AdministratorResult addResult = (AdministratorResult) result;
                    GroupSettingsFragment fragment = (GroupSettingsFragment) target;
                    fragment.updatingAdmins = false;
                    if (fragment.isAdded()) {
                        Context context = fragment.requireContext();
                        Context countContext = fragment.requireContext();
                        // The first count is administrators plus members and the second is banned
                        // members; for 2 administrators, 3 members and 1 banned member the label
                        // gets 5 and 1.
                        int addedCount = addResult.members.size();
                        Toast.makeText(context, ViewUtils.buildCountLabel(countContext, 2131820966,
                                addResult.administrators.size() + addedCount, addResult.bannedMembers.size()), 0).show();
                    }
                    return;
                }
            case 2:
                {
                    ConversationSnapshot updateResult = (ConversationSnapshot) result;
                    GroupInfoFragment fragment = (GroupInfoFragment) target;
                    fragment.inviting = false;
                    if (fragment.isAdded()) {
                        // Builds the toast from the snapshot's pinned count and archived count, in
                        // that order.
                        Toast.makeText(fragment.requireContext(), ViewUtils.buildCountLabel(fragment.requireContext(), 2131821082,
                                updateResult.pinned.size(), updateResult.archived.size()), 0).show();
                    }
                    return;
                }
        }
    }
}

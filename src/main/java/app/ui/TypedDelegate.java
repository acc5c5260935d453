package app.ui;

import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import chat.ChatError;
import app.chat2.ErrorCode;
import chat.GroupInviteResult;
import chat.MemberAddResult;
import chat.MemberUpdateResult;
import chat.ResultCallback;

/**
 * One object serves many callback interfaces. The behaviour depends on `type` and on the runtime
 * class of `target`. Each method casts `target` to the class it needs, so calling a method that
 * does not match how the instance was built throws ClassCastException.
 */
public class TypedDelegate extends FragmentManager.FragmentLifecycleCallbacks implements ResultCallback {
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

    public void onSizeChanged(int width, int height) {
        ((u1.K_2) target).j(width, height);
    }

    /**
     * Every branch clears the request flag before touching the UI. This means a later request is
     * allowed even when the view is gone and no message is shown.
     */
    @Override
    public void onError(ChatError error) {
        switch (this.type) {
            case 0:
                {
                    GroupInviteFragment fragment = (GroupInviteFragment) target;
                    fragment.pendingRequest = null;
                    if (fragment.K0 != null) {
                        ErrorCode code = error.code;
                        fragment.showError(code == ErrorCode.GROUP_INVITE_INVALID ? 2131821028
                                : code == ErrorCode.GROUP_MEMBER_LIMIT_REACHED ? 2131821026 : 2131821037);
                    }
                    return;
                }
            case 1:
                {
                    AddMembersFragment fragment = (AddMembersFragment) target;
                    fragment.requestInProgress = false;
                    if (fragment.v()) {
                        Toast.makeText(fragment.S(), 2131820965, 0).show();
                    }
                    return;
                }
            default:
                {
                    ManageMembersFragment fragment = (ManageMembersFragment) target;
                    fragment.requestInProgress = false;
                    if (fragment.v()) {
                        Toast.makeText(fragment.S(), 2131821080, 0).show();
                    }
                    return;
                }
        }
    }

    @Override
    public void d(Object result) {
        switch (type) {
            case 0:
                {
                    GroupInviteResult inviteResult = (GroupInviteResult) result;
                    GroupInviteFragment fragment = (GroupInviteFragment) target;
                    fragment.pendingRequest = null;
                    // The result is stored even when the view is gone, so it stays available after
                    // the fragment comes back.
                    fragment.inviteResult = inviteResult;
                    if (fragment.K0 != null) {
                        fragment.showInviteResult(inviteResult);
                    }
                    return;
                }
            case 1:
                {
                    MemberAddResult addResult = (MemberAddResult) result;
                    AddMembersFragment fragment = (AddMembersFragment) target;
                    fragment.requestInProgress = false;
                    if (fragment.v()) {
                        Context context = fragment.S();
                        Context countContext = fragment.S();
                        int addedCount = addResult.added.size();
                        // The first count is existing plus added members. For example, 2 added, 1
                        // existing and 0 failed shows 3 and 0.
                        Toast.makeText(context, UiUtils.formatCounts(countContext, 2131820966,
                                addResult.existing.size() + addedCount, addResult.failed.size()), 0).show();
                    }
                    return;
                }
            case 2:
                {
                    MemberUpdateResult updateResult = (MemberUpdateResult) result;
                    ManageMembersFragment fragment = (ManageMembersFragment) target;
                    fragment.requestInProgress = false;
                    if (fragment.v()) {
                        Toast.makeText(fragment.S(), UiUtils.formatCounts(fragment.S(), 2131821082,
                                updateResult.succeeded.size(), updateResult.failed.size()), 0).show();
                    }
                    return;
                }
        }
    }
}

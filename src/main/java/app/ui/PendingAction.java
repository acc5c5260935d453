package app.ui;

import androidx.fragment.app.Fragment;

import app.chat2.ImFacade;

/** {@link #target}: 0 = ConversationFragment, 1 = UserProfileFragment,
 *  2 = NoticeListFragment, 3 = GroupListFragment, 4 = GroupInfoFragment. */
public final class PendingAction {
    public final int kind;
    public final Fragment target;

    public PendingAction(int k, Fragment t) { kind = k; target = t; }

    /**
     * target is cast by kind. A mismatched kind and fragment throws ClassCastException.
     */
    public void run() {
        switch (kind) {
            case 0 -> {
                var t = (ConversationFragment) target;
                // Load once the fragment is far enough along, a user is signed in and the session is not active.
                if (t.isResumed() && ImFacade.getCurrentUserId() != null
                        && (t.session == null || !t.session.getState().active)) {
                    t.loadConversation();
                }
            }
            case 1 -> {
                var t = (UserProfileFragment) target;
                if (t.getView() != null) {
                    if (t.isSelf()) {
                        t.bindMemberInfo(t.findGroupMember(), t.lastState);
                    } else if (t.profileSession != null) {
                        t.bindState(t.profileSession.getState());
                        t.reloadIfNeeded();
                    }
                }
            }
            case 2 -> ((NoticeListFragment) target).updateActionVisibility();
            case 3 -> ((GroupListFragment) target).updateActionButton();
            // Any kind other than 0 to 3 treats target as a GroupInfoFragment.
            default -> {
                var t = (GroupInfoFragment) target;
                if (t.G != null) {
                    // The state is rendered only when it has no retryable error. refreshIfFailed
                    // runs in both cases.
                    if (t.conversation != null
                            && !GroupInfoFragment.hasRetryableError(t.conversation.getState())) {
                        t.renderState(t.conversation.getState());
                    }
                    t.refreshIfFailed();
                }
            }
        }
    }
}

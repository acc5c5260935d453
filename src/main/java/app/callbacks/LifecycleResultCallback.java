package app.callbacks;

import app.chat2.ProtocolException;
import app.chat2.RetryEntry;
import app.ui.GroupInfoFragment;
import app.ui.ViewUtils;

/**
 * Result of leaving (14) or dissolving (15) a group, started from the confirm dialog of the group
 * info page. Success leaves the page and the group's chat behind it; failure clears the leaving
 * state, so the button works again, and says why.
 */
public final class LifecycleResultCallback {
    public final GroupInfoFragment fragment;
    public final boolean dissolve;

    public LifecycleResultCallback(GroupInfoFragment fragment, boolean dissolve) {
        this.fragment = fragment;
        this.dissolve = dissolve;
    }

    /** The membership ended: the group's pages are closed. */
    public void onResult(RetryEntry result) {
        fragment.popBackOrFinish();
    }

    /** Also called with a failure thrown before the request was sent. */
    public void onFailure(ProtocolException error) {
        fragment.leaving = false;
        if (fragment.conversation != null) {
            fragment.renderState(fragment.conversation.getState());
        }
        fragment.showToast(ViewUtils.getFailureMessageRes(error));
    }
}

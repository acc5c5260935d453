/*
 * Routes the result of a finished operation to one of several screens, chosen by kind; a null
 * error means success. Depending on kind, it starts a message restore after login, swaps a loading
 * screen for content or an error placeholder, or finishes a share flow. Other kinds close a
 * conversation-list refresh or redraw a profile screen after an action. Several branches drop the
 * result when their screen is finishing, inactive or no longer waiting. The two activity branches
 * show no error for CANCELLED.
 */
package app.auth;

import android.view.View;
import android.view.ViewGroup;

import com.melnobex.host.MainActivity;
import com.melnobex.host.ShareActivity;

import app.chat2.ConversationPage;
import app.chat2.ErrorCallback;
import app.chat2.ErrorCode;
import app.chat2.FriendProfileSession;
import app.chat2.GroupProfileSession;
import app.chat2.ShareState;
import app.chat2.ProtocolException;

import app.ui.ConversationFragment;
import app.ui.GroupInfoFragment;
import app.ui.ShareHelper;
import app.ui.UserProfileFragment;

public final class ActionCallback implements ErrorCallback {
    /**
     * Selects the branch of onError and so the type target must have: 0 LoginSessionManager, 1
     * MainActivity, 2 ShareActivity, 3 ConversationPage, 4 ConversationFragment, 5
     * UserProfileFragment, any other value GroupInfoFragment. A mismatch fails with
     * ClassCastException when onError runs.
     */
    public final int kind;
    public final Object target;

    public ActionCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onError(ProtocolException error) {
        switch (this.kind) {
            case 0:
                {
                    // Only success starts the restore, and errors are dropped; the restore is
                    // given a ResponseFrame(0), which ignores whatever it reports.
                    if (error == null) {
                        ResponseFrame callback = new ResponseFrame(0);
                        ((LoginSessionManager) this.target).restoreMessages(callback);
                    }
                    return;
                }
            case 1:
                {
                    MainActivity activity = (MainActivity) this.target;
                    // A result that arrives after the activity is finishing or destroyed is
                    // dropped, so views of a dead screen are never touched.
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        if (error != null) {
                            ErrorCode cancelled = ErrorCode.CANCELLED;
                            // A cancelled request leaves the screen as it is. Any other error
                            // hides the loader and shows the placeholder with the error message,
                            // or a fallback string when the message is null or empty.
                            if (error.code != cancelled) {
                                String message = error.getMessage();
                                String text = message == null || message.isEmpty()
                                        ? activity.getString(2131820596) : message;
                                activity.placeholderLayout.setVisibility(View.VISIBLE);
                                activity.loadingView.setVisibility(View.GONE);
                                activity.placeholderTitle.setText(text);
                                activity.placeholderAction.setVisibility(View.VISIBLE);
                            }
                        } else {
                            activity.showMainContent();
                            // syncStarted makes the restore start at most once per activity, even
                            // if success is reported again.
                            if (!activity.syncStarted) {
                                activity.syncStarted = true;
                                LoginSessionManager.getInstance(activity).restoreMessages(new MainUpdateListener(activity));
                            }
                        }
                    }
                    return;
                }
            case 2:
                {
                    ShareActivity activity = (ShareActivity) this.target;
                    // Only a result that arrives while polling is acted on. Clearing polling and
                    // removing the pending timeout task means neither a late result nor the
                    // timeout can run this path again.
                    if (activity.polling && !activity.isFinishing() && !activity.isDestroyed()) {
                        activity.polling = false;
                        activity.handler.removeCallbacks(activity.timeoutTask);
                        if (error == null) {
                            // ready keeps the picker from opening twice. The overlay is detached
                            // from its parent and dropped before the picker opens.
                            if (!activity.ready) {
                                activity.ready = true;
                                View overlay = activity.rootLayout;
                                if (overlay != null) {
                                    ViewGroup parent = (ViewGroup) overlay.getParent();
                                    if (parent != null) {
                                        parent.removeView(activity.rootLayout);
                                    }
                                    activity.rootLayout = null;
                                }
                                try {
                                    ShareHelper.openSharePicker(activity, activity.getIntent());
                                } catch (ProtocolException shareError) {
                                    // If the picker cannot open, ready is cleared and the failure
                                    // is shown instead.
                                    activity.ready = false;
                                    activity.showFailure(shareError);
                                }
                            }
                        } else {
                            ErrorCode cancelled = ErrorCode.CANCELLED;
                            if (error.code != cancelled) {
                                activity.showFailure(error);
                            }
                        }
                    }
                    return;
                }
            case 3:
                {
                    ConversationPage page = (ConversationPage) this.target;
                    Object lock = page.lock;
                    // The state is read and replaced under the page lock, and a result that comes
                    // when no refresh is running is ignored.
                    synchronized (lock) {
                        ShareState state = page.state;
                        if (!state.refreshing) {
                            return;
                        }
                        // The new state keeps the conversations, hasMore, online and syncing
                        // values. It records status 0 on success or 2 on error, together with the
                        // error itself.
                        page.state = page.withState(state.conversations, false, false, false, state.hasMore, true,
                                state.online, state.syncing, error == null ? 0 : 2, error);
                    }
                    // Listeners are notified only after the lock is released.
                    page.notifyListeners();
                    return;
                }
            case 4:
                {
                    ConversationFragment fragment = (ConversationFragment) this.target;
                    // Success needs no action here, and errors are shown only while the fragment's
                    // UI is active.
                    if (error != null) {
                        if (fragment.isUiActive()) {
                            fragment.showError(ConversationFragment.errorMessage(error));
                        }
                    }
                    return;
                }
            case 5:
                {
                    UserProfileFragment fragment = (UserProfileFragment) this.target;
                    // The pending marker is cleared and the view is rebound from the session on
                    // success and on error alike. The toast appears only for an error while the
                    // fragment is attached.
                    fragment.pendingPermission = 0;
                    FriendProfileSession session = fragment.profileSession;
                    if (session != null) {
                        fragment.bindState(session.getState());
                    }
                    if (error != null && fragment.isAdded()) {
                        fragment.showToast(2131820824);
                    }
                    return;
                }
            default:
                {
                    GroupInfoFragment fragment = (GroupInfoFragment) this.target;
                    // Same steps as the user profile branch, applied to the group info screen,
                    // with the toast gated on isUiActive.
                    fragment.pendingAction = 0;
                    GroupProfileSession session = fragment.conversation;
                    if (session != null) {
                        fragment.renderState(session.getState());
                    }
                    if (error != null && fragment.isUiActive()) {
                        fragment.showToast(2131820824);
                    }
                    return;
                }
        }
    }
}

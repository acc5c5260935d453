/*
 * Completes a request according to kind. Kind 0 settles a pinned or muted setting update on a
 * FriendProfileSession, kind 1 does the same on a GroupProfileSession, and any other value
 * finishes a forward from the share screen. onError casts the three constructor arguments to the
 * types each kind expects, so the caller must pair kind with matching objects or a
 * ClassCastException follows. For the two session kinds, the pending request is cleared and the
 * state rebuilt under the session lock. Listeners are then notified and the error passed on
 * outside the lock, with null meaning success.
 */
package app.chat2;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import app.ui.RecipientsComposer;
import app.ui.ShareFragment;
import app.ui.ShareMarker;
import app.settings.ConversationSettingUpdate;

import com.melnobex.host.MainActivity;
import com.melnobex.host.R;
import com.melnobex.host.ShareActivity;
import com.melnobex.sdk.ui.PopoNavigationActivity;

import java.util.Collections;
import java.util.Iterator;

public final class ConversationCallback implements ErrorCallback {
    public final int kind;
    public final Object owner;
    public final Object request;
    public final Object callback;


    public ConversationCallback(Object friendProfileSession,
                                Object conversationSettingUpdate,
                                Object errorCallback,
                                int kind) {
        this.kind = kind;
        this.owner = friendProfileSession;
        this.request = conversationSettingUpdate;
        this.callback = errorCallback;
    }

    @Override
    public final void onError(ProtocolException protocolException) {
        Throwable participantManager;
        switch (kind) {
            case 0:
                FriendProfileSession session = (FriendProfileSession) owner;
                ConversationSettingUpdate profileSession = (ConversationSettingUpdate) request;
                ErrorCallback requset = (ErrorCallback) callback;
                synchronized (session.lock) {
                    // Both checks drop stale callbacks. A callback that arrives after the
                    // operation was settled, or after a newer request replaced pendingRequest,
                    // leaves the state untouched.
                    if (!session.operationPending) {
                        return;
                    }
                    if (session.pendingRequest != profileSession) {
                        return;
                    }
                    ConversationProfile value = (ConversationProfile) session.state.payload;
                    participantManager = protocolException;

                    // The server already reflects the requested value, so the error is dropped
                    if (participantManager != null && value != null) {

                        // Action 4 is compared against pinned, and any other action against muted.
                        // Example: a pin request with value true that failed while the payload
                        // already shows pinned as true is reported as success.
                        if ((profileSession.action == 4 ?
                                value.settings.pinned == (Boolean) profileSession.value :
                                value.settings.muted == (Boolean) profileSession.value)) {
                            participantManager = null;
                        }
                    }
                    session.operationPending = false;
                    session.pendingRequest = null;
                    // Only isVideo carries over from the old state; the other flags become false
                    // and the trailing values reset to 0 and null.
                    boolean enabled = session.state.isVideo;
                    session.state = session.createState(
                            value,
                            false,
                            false,
                            false,
                            false,
                            false,
                            enabled,
                            0, null
                    );
                }
                // Listeners and the callback are called after leaving the synchronized block, not
                // while holding the lock.
                session.notifyListeners();
                // A null here, from a null input or from the reconcile step above, is how success
                // reaches the caller.
                requset.onError((ProtocolException) participantManager);
                return;
            case 1:

                GroupProfileSession groupProfileSession = (GroupProfileSession) owner;
                ConversationSettingUpdate groupProRequset = (ConversationSettingUpdate) request;
                ErrorCallback groupProCallback = (ErrorCallback) callback;

                // Same steps as kind 0, but on the group session's settingPending and
                // pendingSetting fields and on its profile's pinned and muted values.
                synchronized (groupProfileSession.lock) {
                    if (!groupProfileSession.settingPending) {
                        return;
                    }
                    if (groupProfileSession.pendingSetting != groupProRequset) {
                        return;
                    }
                    GroupState groupState = (GroupState) groupProfileSession.state.payload;
                    participantManager = protocolException;

                    if (participantManager != null &&
                            groupState != null) {
                        if ((groupProRequset.action == 4 ?
                                groupState.profile.pinned ==
                                        (Boolean) groupProRequset.value :
                                groupState.profile.muted ==
                                        (Boolean) groupProRequset.value)) {
                            participantManager = null;
                        }
                    }
                    groupProfileSession.settingPending = false;
                    groupProfileSession.pendingSetting = null;
                    groupProfileSession.state = groupProfileSession.newState(
                            groupState, false,
                            false, false,
                            false, false,
                            groupProfileSession.state.isVideo,
                            0, null
                    );
                }
                groupProfileSession.notifyListeners();
                groupProCallback.onError((ProtocolException) participantManager);
                return;
            default:

                ShareFragment fragment = (ShareFragment) owner;
                RecipientsComposer recipientsComposer = (RecipientsComposer) request;

                // sending is reset before the branch, on success and failure alike. The composer
                // is hidden only while it is attached to a parent and not already dismissing, so a
                // second hide is not started.
                fragment.sending = false;
                if (recipientsComposer.root.getParent() != null && !recipientsComposer.dismissing) {
                    recipientsComposer.hideAnimated();
                }
                ForwardTarget target = (ForwardTarget) callback;
                String effectiveConversationId = target.conversationId;
                if (protocolException == null) {
                    // On success the target is merged into the listener's stored entries, and
                    // suggestions are reloaded from the listener.
                    if (fragment.listener != null) {
                        fragment.listener.mergeFrom(
                                Collections.singletonList(
                                        target
                                )
                        );
                        fragment.suggestions = fragment.listener.load();
                    }
                    // Nothing that needs the context runs once the fragment is detached, since
                    // requireContext would throw.
                    if (fragment.isAdded()) {
                        Toast.makeText(
                                fragment.requireContext(),
                                R.string.share_forward_success,
                                Toast.LENGTH_SHORT
                        ).show();

                        Activity activity = fragment.getActivity();
                        // Only a ShareMarker activity is redirected to the conversation, and it is
                        // then cast to ShareActivity; any other host activity is simply finished.
                        if (activity instanceof ShareMarker) {
                            Intent dialog = PopoNavigationActivity.conversationIntent(activity, effectiveConversationId, null);
                            // With CLEAR_TOP, an existing instance of the target in the task comes
                            // forward and the activities above it are removed.
                            dialog.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            Intent intent = dialog;
                            ShareActivity proxy = (ShareActivity) activity;
                            // A finishing or destroyed activity should not start anything, so the
                            // redirect is abandoned.
                            if (proxy.isFinishing()) {
                                return;
                            }
                            if (proxy.isDestroyed()) {
                                return;
                            }
                            // The "activity" service is the ActivityManager. Its app tasks are
                            // scanned for one whose base intent names MainActivity.
                            ActivityManager activityManager = (ActivityManager) proxy.getSystemService("activity");
                            int parsePtr = proxy.getTaskId();
                            // Look for the task that hosts the main activity
                            ActivityManager.AppTask parser = null;
                            if (activityManager != null) {
                                Iterator localIterator = activityManager.getAppTasks().iterator();
                                while (localIterator.hasNext()) {
                                    ActivityManager.AppTask slot = (ActivityManager.AppTask) localIterator.next();
                                    ActivityManager.RecentTaskInfo taskInfo = slot.getTaskInfo();
                                    ComponentName channel = taskInfo.baseIntent == null ? null : taskInfo.baseIntent.getComponent();
                                    if (channel != null) {
                                        if (MainActivity.class.getName().equals(channel.getClassName())) {
                                            // API 29 and later read taskId; older releases use the
                                            // id field.
                                            int ptr = Build.VERSION.SDK_INT >= 29 ? taskInfo.taskId : taskInfo.id;
                                            // If the main task is the share activity's own task,
                                            // the conversation is started directly in that task.
                                            if (ptr == parsePtr) {
                                                proxy.startActivity(intent);
                                                proxy.finish();
                                                return;
                                            }
                                            // The loop stops at the first MainActivity task, even
                                            // if a later one matches the current task id.
                                            parser = slot;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Starting through the AppTask places the conversation in the main
                            // task, and moveToFront brings that task forward before the share
                            // activity finishes.
                            if (parser != null) {
                                parser.startActivity(proxy, intent, null);
                                parser.moveToFront();
                                proxy.finish();

                            } else {
                                // With no main task, MainActivity is started under the
                                // conversation, so going back from the conversation leads to the
                                // main screen.
                                Intent confirmer = new Intent(proxy, MainActivity.class);
                                proxy.startActivities(new Intent[]{confirmer, intent});
                                proxy.finish();
                            }
                        } else {
                            activity.finish();
                        }
                    }
                    return;
                }
                // For these two codes, the target is removed from the listener's stored queries
                // and suggestions are reloaded.
                if (protocolException.code == ErrorCode.CONVERSATION_NOT_FOUND ||
                        protocolException.code == ErrorCode.MESSAGE_SEND_FORBIDDEN) {
                    if (fragment.listener != null) {
                        fragment.listener.removeQuery(effectiveConversationId);
                        fragment.suggestions = fragment.listener.load();
                    }
                }
                // The search input is re-enabled only on the failure path.
                View valus = fragment.searchInput;
                if (valus != null) {
                    valus.setEnabled(true);
                }
                if (fragment.isAdded()) {
                    int messageResId = ShareFragment.errorToMessageId(
                            protocolException
                    );
                    Toast.makeText(
                            fragment.requireContext(),
                            messageResId,
                            Toast.LENGTH_SHORT
                    ).show();
                }
                return;
        }
    }
}

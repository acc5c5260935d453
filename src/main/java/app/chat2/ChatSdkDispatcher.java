/*
 * Routes the outcome of asynchronous SDK requests back to whoever started them, with an integer
 * kind choosing both the branch and the type that the untyped target is cast to. For client-owned
 * requests the usual path is the same: under the client lock, check that the request is still the
 * active one for its serial or generation; clear it and copy the matching observers; then, outside
 * the lock, complete the caller's callback, update the observers and publish state. UI kinds
 * update a fragment's flags, views and toasts instead. Other constructors reuse the same two
 * fields as a holder for media upload limits, a socket connection, a request executor, a WebSocket
 * factory or a SharedPreferences store of read checkpoints. Each helper method casts target to the
 * one type it needs, so it may only be called on an instance built with that target.
 */
package app.chat2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import com.melnobex.sdk.ui.PopoNavigationActivity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import app.auth.DispatchTask;
import app.compat.CompatHelper;
import app.dispatch.CompletionTask;

import app.callbacks.LifecycleResultCallback;
import app.ui.RecentTargetsBar;
import app.media.codec.LookupEntry;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocket;
import app.session.SessionTask;
import app.auth.User;
import app.ui.GroupInviteFragment;
import app.ui.TypedDelegate;
import app.ui.ForwardFragment;
import app.ui.FriendPickerFragment;
import app.media.codec.MemberMuteListener;
import app.common.SdkRuntime;
import app.ui.ActionCallback;
import app.ui.ViewUtils;
import app.ui.RecentItemStore;
import app.ui.ShareFragment;
import app.ui.UserVerifyFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The kind passed at construction fixes which switch branch runs in onResult and onFailure, and so
 * which type target must have; pairing a kind with the wrong target type fails with a
 * ClassCastException at the cast. Any kind without its own case takes the default branch, which
 * expects a GroupInviteFragment.
 */
public final class ChatSdkDispatcher implements ResultCallback3, ActionCallback {
    /**
     * Branch selector, fixed at construction: 16 for media limits, 22 for a socket owner, 20 for
     * the executor, and the request kinds listed in the switch statements.
     */
    public final int kind;
    /**
     * Untyped payload whose real type depends on kind, for example a SessionTask, ResultCallback,
     * EndpointToken, fragment, executor, socket connection or SharedPreferences.
     */
    public final Object target;

    /**
     * Reports a failed request to its owner. Kinds 0, 1, 11, 12 and 13 hand the error to a
     * matching ChatClient fail method together with the session serial, so the client can ignore a
     * stale one. Kinds 2, 4, 5, 8 and 9 go through failOperation with the slot and generation.
     * Kinds 6 and 7 fail the holder directly, and UI kinds reset fragment state.
     */
    @Override
    public void onFailure(ProtocolException t) {
        switch (this.kind) {
            case 0:
                SessionTask session = (SessionTask) this.target;
                ((ChatClient) session.target).failSubmit((PendingMessage) session.argument, session.serial, t);
                return;
            case 1:
                SessionTask session2 = (SessionTask) this.target;
                ((ChatClient) session2.target).failMessage((MessageRecord) session2.argument, session2.serial, t);
                return;
            case 2:
                ResultCallback holder = (ResultCallback) this.target;
                holder.store.failOperation(holder.slot, holder.generation, t);
                return;
            case 4:
                ResultCallback holder2 = (ResultCallback) this.target;
                holder2.store.failOperation(holder2.slot, holder2.generation, t);
                return;
            case 5:
                ResultCallback holder3 = (ResultCallback) this.target;
                holder3.store.failOperation(holder3.slot, holder3.generation, t);
                return;
            case 6:
                ((ResultCallback) this.target).fail(t);
                return;
            case 7:
                ((ResultCallback) this.target).fail(t);
                return;
            case 8:
                ResultCallback holder4 = (ResultCallback) this.target;
                holder4.store.failOperation(holder4.slot, holder4.generation, t);
                return;
            case 9:
                ResultCallback holder5 = (ResultCallback) this.target;
                holder5.store.failOperation(holder5.slot, holder5.generation, t);
                return;
            case 10:
                EndpointToken endpointToken = (EndpointToken) this.target;
                endpointToken.endpoint.failSync(endpointToken.token, t);
                return;
            case 11:
                SessionTask session3 = (SessionTask) this.target;
                ((ChatClient) session3.target).failRemoval((RemovalRecord) session3.argument, session3.serial, t);
                return;
            case 12:
                SessionTask session4 = (SessionTask) this.target;
                ((ChatClient) session4.target).failDispatch((OutgoingTask) session4.argument, session4.serial, t);
                return;
            case 13:
                SessionTask session5 = (SessionTask) this.target;
                ((ChatClient) session5.target).failSend((PendingSend) session5.argument, session5.serial, t);
                return;
            case 14:
                CursorUpdate cursorUpdate = (CursorUpdate) this.target;
                cursorUpdate.store.failCursorUpdate(cursorUpdate.cursor, cursorUpdate.version, t);
                return;
            case 15:
                EndpointToken endpointToken2 = (EndpointToken) this.target;
                SyncRequest request = endpointToken2.token;
                SyncManager endpoint = endpointToken2.endpoint;
                // The done flag is flipped with compareAndSet, so only the first of success and
                // failure completes the request; a later arrival on either path does nothing.
                if (request.done.compareAndSet(false, true)) {
                    endpoint.completeRequest(request, null, t);
                }
                return;
            case 21:
                ((SessionTask) this.target).onFailure(t);
                return;
            case 27:
                FriendPickerFragment forwardFragment = (FriendPickerFragment) this.target;
                forwardFragment.busy = false;
                // An error whose code category is 4 selects one string resource and every other
                // category selects the other, so the user sees a message that depends on the kind
                // of failure.
                int errorRes = t.code.category == 4 ? 2131820991 : 2131820988;
                Context context = forwardFragment.getContext();
                // getContext returns null once the fragment is detached, so the toast is skipped
                // in that case but the busy flag and the UI refresh still happen.
                if (context != null) {
                    Toast.makeText(context, errorRes, 0).show();
                }
                forwardFragment.refreshUi();
                return;
            case 28:
                UserVerifyFragment verifyFragment = (UserVerifyFragment) this.target;
                // Clearing submitting, enabling the button again and restoring its label lets the
                // user retry; this is only done if the button view still exists.
                verifyFragment.submitting = false;
                View view = verifyFragment.submitButton;
                if (view != null) {
                    view.setEnabled(true);
                    verifyFragment.submitButton.setText(2131820952);
                }
                verifyFragment.showError(t);
                return;
            default:
                GroupInviteFragment previewFragment = (GroupInviteFragment) this.target;
                // Dropping the pending request marks the fragment as idle so a new request can be
                // issued; the error view is only touched while the content view still exists.
                previewFragment.pendingRequest = null;
                if (previewFragment.contentView != null) {
                    ErrorCode code = t.code;
                    // These four codes are treated as permanent, so the error is shown without the
                    // retry option; every other code counts as retryable and uses the other
                    // message resource.
                    boolean retryable = code != ErrorCode.CAPABILITY_DISABLED && code != ErrorCode.CONVERSATION_NOT_FOUND && code != ErrorCode.PROFILE_NOT_FOUND && code != ErrorCode.GROUP_OPERATION_FORBIDDEN;
                    previewFragment.showError(retryable ? 2131821025 : 2131821053, retryable);
                    return;
                }
                return;
        }
    }

    /**
     * Long press removes the item's conversation from the recent-targets store, reloads the
     * suggestions into the send panel and shows a toast. It returns false and does nothing while a
     * send is running or before the adapter exists, so the long press is not consumed then.
     */
    @Override
    public boolean onItemLongClicked(ForwardTarget contactItem) {
        ForwardFragment pickerFragment = (ForwardFragment) this.target;
        if (pickerFragment.sending || pickerFragment.recipientAdapter == null) {
            return false;
        }
        pickerFragment.recipientAdapter.removeQuery(contactItem.conversationId);
        List suggestions = pickerFragment.suggestions = pickerFragment.recipientAdapter.load();
        RecentTargetsBar sendPanelController = pickerFragment.sendPanelController;
        if (sendPanelController != null) {
            sendPanelController.setItems(suggestions);
        }
        pickerFragment.showToast(2131820892);
        return true;
    }

    /**
     * Delivers a successful result, cast from obj to the type the kind expects. Several kinds are
     * handled by private helpers below that follow the same check-clear-notify order, and UI kinds
     * update their fragment directly.
     */
    @Override
    public void onResult(Object obj) {
        switch (this.kind) {
            case 0: {
                StateHolder channelState = (StateHolder) obj;
                SessionTask session = (SessionTask) this.target;
                ChatClient client = (ChatClient) session.target;
                PendingMessage sendRecord = (PendingMessage) session.argument;
                long sequence = session.serial;
                ArrayList<MemberDirectory> observers = new ArrayList<>();
                // Observers are copied while holding the lock and called only after it is
                // released, so observer code never runs under client.lock.
                synchronized (client.lock) {
                    // A result for a send that is no longer active, for example one superseded by
                    // a newer serial, is dropped without notifying anyone.
                    if (!client.isActiveSend(sendRecord, sequence)) {
                        return;
                    }
                    client.finishSubmit(sendRecord);
                    for (MemberDirectory observer : client.waiters.keySet()) {
                        // Only waiters whose kind is 2 receive the member upsert from the new
                        // channel state.
                        if (observer.kind == 2) {
                            observers.add(observer);
                        }
                    }
                }
                for (MemberDirectory observer : observers) {
                    observer.upsertMember(channelState.state);
                }
                // The sender is told after the observers have been updated, so its callback sees
                // member state that already reflects the result.
                sendRecord.sender.deliver(client.callbacks, sendRecord.localId, channelState, null);
                return;
            }
            case 1:
                onMessageRecordResult(obj);
                return;
            case 2:
                onLifecycleResult(obj);
                return;
            case 4:
                onInvitationResult(obj);
                return;
            case 5:
                onAdminResult(obj);
                return;
            case 6: {
                GroupState group = (GroupState) obj;
                ((ResultCallback) this.target).succeed(group);
                return;
            }
            case 7: {
                GroupState group = (GroupState) obj;
                ((ResultCallback) this.target).succeed(group);
                return;
            }
            case 8:
                onMuteResult(obj);
                return;
            case 9:
                onMemberResult(obj);
                return;
            case 10: {
                ConversationSnapshot snapshot = (ConversationSnapshot) obj;
                EndpointToken endpointToken = (EndpointToken) this.target;
                SyncManager endpoint = endpointToken.endpoint;
                SyncRequest request = endpointToken.token;
                // Same once-only guard as the failure path: the snapshot is applied only if no
                // earlier result or error has completed this request.
                if (request.done.compareAndSet(false, true)) {
                    endpoint.completeSync(request, snapshot, null);
                }
                return;
            }
            case 11: {
                ConversationRecord2 removalResult = (ConversationRecord2) obj;
                SessionTask session = (SessionTask) this.target;
                ((ChatClient) session.target).callbacks.post(new DispatchTask(session, (RemovalRecord) session.argument, session.serial, removalResult, 10));
                return;
            }
            case 12:
                onDispatchResult(obj);
                return;
            case 13:
                onSendResult(obj);
                return;
            case 14: {
                Binding cursorResult = (Binding) obj;
                CursorUpdate cursorUpdate = (CursorUpdate) this.target;
                // Cursor results are likewise posted, as a DispatchTask with code 9 that carries
                // the cursor and version.
                cursorUpdate.store.callbacks.post(new DispatchTask(cursorUpdate, cursorUpdate.cursor, cursorUpdate.version, cursorResult, 9));
                return;
            }
            case 15: {
                ReadStateChange fetchResult = (ReadStateChange) obj;
                EndpointToken endpointToken = (EndpointToken) this.target;
                SyncManager endpoint = endpointToken.endpoint;
                SyncRequest request = endpointToken.token;
                if (request.done.compareAndSet(false, true)) {
                    endpoint.completeRequest(request, fetchResult, null);
                }
                return;
            }
            case 21: {
                SearchResults searchResults = (SearchResults) obj;
                // The four result groups are merged into one insertion-ordered map in the order
                // friends, groups, conversations, messages, so the combined list keeps that order.
                LinkedHashMap linkedHashMap = new LinkedHashMap<>();
                ContactMerger.collect(linkedHashMap, searchResults.friends, null);
                ContactMerger.collect(linkedHashMap, searchResults.groups, null);
                ContactMerger.collect(linkedHashMap, searchResults.conversations, null);
                ContactMerger.collect(linkedHashMap, searchResults.messages, null);
                List<ForwardTarget> unmodifiableCopy = Helpers.unmodifiableCopy(new ArrayList<>(linkedHashMap.values()));
                SessionTask session = (SessionTask) this.target;
                ShareFragment shareFragment = (ShareFragment) session.target;
                long requestId = shareFragment.requestId;
                // The results are applied only if this search is still the fragment's latest
                // request and its query equals the trimmed text now in the field; otherwise a
                // slower, older search would overwrite newer results.
                if (session.serial == requestId) {
                    String query = shareFragment.query.trim();
                    if (((String) session.argument).equals(query)) {
                        shareFragment.sending = false;
                        shareFragment.results = unmodifiableCopy;
                        RecentItemStore adapter = shareFragment.listener;
                        if (adapter != null) {
                            // Suggestions are rebuilt from the new results with an empty second
                            // list, and only when the adapter is set.
                            shareFragment.suggestions = adapter.reconcile(unmodifiableCopy, Collections.emptyList());
                        }
                        shareFragment.updateUi();
                    }
                }
                return;
            }
            case 27: {
                StateHolder channelState = (StateHolder) obj;
                FriendPickerFragment forwardFragment = (FriendPickerFragment) this.target;
                forwardFragment.busy = false;
                // On success the busy flag is cleared and the newly created or fetched
                // conversation is opened from this fragment.
                PopoNavigationActivity.openConversation(forwardFragment, channelState.state.conversationId, null, true);
                return;
            }
            case 28: {
                VerificationResult verificationResult = (VerificationResult) obj;
                UserVerifyFragment verifyFragment = (UserVerifyFragment) this.target;
                verifyFragment.submitting = false;
                // The activity result is set to RESULT_OK (-1) only when the verification actually
                // updated something and the host is the navigation activity.
                if (verifyFragment.getActivity() instanceof PopoNavigationActivity) {
                    Activity activity = (PopoNavigationActivity) verifyFragment.getActivity();
                    if (verificationResult.updated) {
                        activity.setResult(-1);
                    }
                }
                // If the result was neither accepted nor updated one message is shown; if either
                // flag is set the other is shown. The fragment is closed in both cases.
                int messageRes = !verificationResult.accepted && !verificationResult.updated ? 2131820950 : 2131820954;
                Context context = verifyFragment.getContext();
                if (context != null) {
                    Toast.makeText(context, messageRes, 0).show();
                }
                verifyFragment.getParentFragmentManager().popBackStack();
                return;
            }
            default: {
                GroupInviteQr inviteQr = (GroupInviteQr) obj;
                GroupInviteFragment avatarPreviewFragment = (GroupInviteFragment) this.target;
                avatarPreviewFragment.pendingRequest = null;
                // The reply may arrive after the fragment is removed or its views are destroyed;
                // then nothing is drawn, but pendingRequest is still cleared.
                if (avatarPreviewFragment.isAdded() && avatarPreviewFragment.contentView != null) {
                    try {
                        String content = inviteQr.token;
                        // The QR bitmap side is three times the screen density but at least 640
                        // px. For example, densityDpi 420 gives 1260, while 160 gives 480 and is
                        // raised to 640.
                        Bitmap encodeQrBitmap = ViewUtils.encodeQrBitmap(Math.max(640, avatarPreviewFragment.getResources().getDisplayMetrics().densityDpi * 3), content);
                        Bitmap bitmap = avatarPreviewFragment.cardBitmap;
                        // The previous card bitmap is recycled before it is replaced, so its pixel
                        // memory is released rather than held until garbage collection.
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                        avatarPreviewFragment.cardBitmap = encodeQrBitmap;
                        avatarPreviewFragment.invite = inviteQr;
                        avatarPreviewFragment.showInvite(inviteQr);
                    } catch (Exception e) {
                        avatarPreviewFragment.showError(2131821025, true);
                    }
                }
                return;
            }
        }
    }

    /**
     * Kind 1 success. Under the lock, it drops stale results and removes the record. It then
     * notifies group state under the record's server id when the result carries a group, and posts
     * the result to the callback poster.
     */
    private void onMessageRecordResult(Object obj) {
        GroupInviteQr groupInviteQr = (GroupInviteQr) obj;
        SessionTask session = (SessionTask) this.target;
        ChatClient client = (ChatClient) session.target;
        MessageRecord messageRecord = (MessageRecord) session.argument;
        long sequence = session.serial;
        synchronized (client.lock) {
            if (!client.isActive(messageRecord, sequence)) {
                return;
            }
            client.removeRecord(messageRecord);
        }
        GroupState group = groupInviteQr.group;
        // The group part of the result is optional; when it is absent, only the posted callback
        // runs.
        if (group != null) {
            client.notifyState(messageRecord.serverId, group);
        }
        client.callbacks.post(new DispatchTask3(messageRecord, 0, groupInviteQr));
    }

    /**
     * Kind 2 success. The request slot is cleared only if its generation still matches, then
     * status is reported by local id before the lifecycle callback completes.
     */
    private void onLifecycleResult(Object obj) {
        RetryEntry lifecycleResult = (RetryEntry) obj;
        ResultCallback holder = (ResultCallback) this.target;
        ChatClient client = holder.store;
        GroupRequest request = holder.slot;
        long generation = holder.generation;
        synchronized (client.lock) {
            if (!client.isCurrentRecord(request, generation)) {
                return;
            }
            client.clearRecord(request);
        }
        client.notifyStatus(request.localId, lifecycleResult);
        GroupProfileSession content = request.content;
        LifecycleResultCallback lifecycleCallback = request.lifecycleCallback;
        // The record is already cleared at this point, so a missing lifecycle callback throws
        // NullPointerException after the request has been removed.
        Objects.requireNonNull(lifecycleCallback, "lifecycleCallback");
        content.completeLifecycleOperation(lifecycleResult, lifecycleCallback);
    }

    /**
     * Kind 4 success. It uses the same generation check and clear as the other group operations,
     * then hands the invitation result to the request's invitation callback.
     */
    private void onInvitationResult(Object obj) {
        ResultPair invitationResult = (ResultPair) obj;
        ResultCallback holder = (ResultCallback) this.target;
        ChatClient client = holder.store;
        GroupRequest request = holder.slot;
        long generation = holder.generation;
        synchronized (client.lock) {
            if (!client.isCurrentRecord(request, generation)) {
                return;
            }
            client.clearRecord(request);
        }
        GroupProfileSession content = request.content;
        ResultCallback3 invitationCallback = request.invitationCallback;
        Objects.requireNonNull(invitationCallback, "invitationCallback");
        content.completeInviteOperation(invitationResult, invitationCallback);
    }

    /**
     * Kind 5 success. Member-directory waiters of kind 3 for the same group id are collected under
     * the lock, the admin callback completes, and then each waiter gets one combined change list.
     */
    private void onAdminResult(Object obj) {
        AdministratorResult administratorResult = (AdministratorResult) obj;
        ResultCallback holder = (ResultCallback) this.target;
        ChatClient client = holder.store;
        GroupRequest request = holder.slot;
        long generation = holder.generation;
        ArrayList<MemberDirectory> observers = new ArrayList<>();
        synchronized (client.lock) {
            if (!client.isCurrentRecord(request, generation)) {
                return;
            }
            client.clearRecord(request);
            for (MemberDirectory observer : client.waiters.keySet()) {
                if (observer.kind == 3 && request.content.groupId.equals(observer.groupId)) {
                    observers.add(observer);
                }
            }
        }
        GroupProfileSession content = request.content;
        TypedDelegate adminCallback = request.adminCallback;
        Objects.requireNonNull(adminCallback, "adminCallback");
        content.completeAdminOperation(administratorResult, adminCallback);
        for (MemberDirectory observer : observers) {
            // Each observer gets its own list of the result's members followed by its
            // administrators, applied as changes with no removals.
            ArrayList changes = new ArrayList<>(administratorResult.members);
            changes.addAll(administratorResult.administrators);
            observer.applyBulkChanges(changes, Collections.emptyList());
        }
        // Group state from the result's source is published last, after the callback and the
        // observers.
        client.notifyState(request.localId, administratorResult.source);
    }

    /**
     * Kind 8 success. It follows the same pattern as the admin case. Observers are updated only
     * when the result names a member, and the result's settings are always published.
     */
    private void onMuteResult(Object obj) {
        MemberEntry muteResult = (MemberEntry) obj;
        ResultCallback holder = (ResultCallback) this.target;
        ChatClient client = holder.store;
        GroupRequest request = holder.slot;
        long generation = holder.generation;
        ArrayList<MemberDirectory> observers = new ArrayList<>();
        synchronized (client.lock) {
            if (!client.isCurrentRecord(request, generation)) {
                return;
            }
            client.clearRecord(request);
            for (MemberDirectory observer : client.waiters.keySet()) {
                if (observer.kind == 3 && request.content.groupId.equals(observer.groupId)) {
                    observers.add(observer);
                }
            }
        }
        GroupProfileSession content = request.content;
        MemberMuteListener muteCallback = request.muteCallback;
        Objects.requireNonNull(muteCallback, "muteCallback");
        content.completeMemberMute(muteResult, muteCallback);
        GroupMember member = muteResult.member;
        if (member != null) {
            for (MemberDirectory observer : observers) {
                // The single muted member is applied as a one-item change list with no removals.
                List changes = Collections.singletonList(member);
                observer.applyBulkChanges(changes, Collections.emptyList());
            }
        }
        client.notifyState(request.localId, muteResult.settings);
    }

    /**
     * Kind 9 success. The recorded member action and the change snapshot complete the member
     * callback; each kind-3 observer for the group applies the membership change, and the
     * snapshot's cursor is published.
     */
    private void onMemberResult(Object obj) {
        ConversationSnapshot memberChange = (ConversationSnapshot) obj;
        ResultCallback holder = (ResultCallback) this.target;
        ChatClient client = holder.store;
        GroupRequest request = holder.slot;
        long generation = holder.generation;
        ArrayList<MemberDirectory> observers = new ArrayList<>();
        synchronized (client.lock) {
            if (!client.isCurrentRecord(request, generation)) {
                return;
            }
            client.clearRecord(request);
            for (MemberDirectory observer : client.waiters.keySet()) {
                if (observer.kind == 3 && request.content.groupId.equals(observer.groupId)) {
                    observers.add(observer);
                }
            }
        }
        GroupProfileSession content = request.content;
        int memberAction = request.memberAction;
        ResultCallback3 memberCallback = request.memberCallback;
        Objects.requireNonNull(memberCallback, "memberCallback");
        content.completeMemberOperation(memberAction, memberChange, memberCallback);
        for (MemberDirectory observer : observers) {
            observer.applyMembershipChange(memberChange);
        }
        client.notifyState(request.localId, memberChange.cursor);
    }

    /**
     * Kind 12 success. All state changes happen in one critical section: merge the home snapshot,
     * apply the result to the message store, remove the pending dispatch, store the cursor.
     * Events, snapshot publication, the completion task and any reload signal follow outside the
     * lock.
     */
    private void onDispatchResult(Object obj) {
        DispatchResult dispatchResult = (DispatchResult) obj;
        SessionTask session = (SessionTask) this.target;
        ChatClient client = (ChatClient) session.target;
        OutgoingTask task = (OutgoingTask) session.argument;
        long sequence = session.serial;
        HomeSnapshot snapshot;
        boolean reloadNeeded;
        String userId;
        ChangeSet changes;
        try {
            synchronized (client.lock) {
                // A dispatch that is no longer active for this sequence is ignored entirely,
                // before anything is merged or removed.
                if (!client.isActiveDispatch(task, sequence)) {
                    return;
                }
                HomeSnapshot current = client.snapshots.current();
                if (current == null) {
                    snapshot = null;
                } else {
                    // Merging starts from the current snapshot. If no snapshot is loaded yet, none
                    // is stored or published for this result.
                    snapshot = ChatClient.mergeSnapshot(current, dispatchResult.entries, true);
                }
                // A ProtocolException from applying the result is caught below and turned into
                // failDispatch, so the request ends as a failure instead of leaving a
                // half-finished state unreported.
                ApplyResult applied = client.messages.applyDispatchResult(dispatchResult);
                changes = applied.changes;
                reloadNeeded = applied.reloadNeeded;
                // The pending entry is keyed by the conversation's appVersion. Clearing connection
                // and setting finished mark the task as done.
                client.pendingDispatches.remove(task.conversation.appVersion);
                task.connection = null;
                task.finished = true;
                userId = (String) ((User) client.auth.reference).userId;
                // Only a snapshot that actually changed is stored and published.
                if (snapshot != null && snapshot != current) {
                    client.snapshots.replace(snapshot);
                } else {
                    snapshot = null;
                }
                String cursor = dispatchResult.cursor;
                // A cursor returned by the server is both recorded in memory and saved; when it is
                // null, the stored cursor is left as it was.
                if (cursor != null) {
                    client.recordCursor(cursor);
                    client.saveCursor(cursor);
                }
            }
        } catch (ProtocolException t) {
            client.failDispatch(task, sequence, t);
            return;
        }
        // Listeners are told outside the lock, using the user id captured inside it, so they run
        // without client.lock held.
        client.events.publish(task.localId, client.clientId, userId, changes);
        client.publishChanges(task.localId, changes, null);
        if (snapshot != null) {
            client.publishSnapshot(task.localId, userId, snapshot);
            client.notifySnapshotChanged();
        }
        // Completion is posted with code 16 after the change events, so the caller's callback runs
        // after listeners have seen the changes.
        CompletionTask completionTask = new CompletionTask(client, task, null, 16);
        client.callbacks.post(completionTask);
        // When applying the result reports that a reload is needed, a reload signal is sent for
        // the conversation's device id.
        if (reloadNeeded) {
            client.dispatchEvent(task.conversation.deviceId, ReloadSignal.INSTANCE);
        }
    }

    /**
     * Kind 13 success. It matches onDispatchResult step for step, except that the snapshot merge
     * flag is false, the pending send is keyed by its listener's appVersion, there is no reload
     * signal, and completion uses code 15.
     */
    private void onSendResult(Object obj) {
        SendResult sendResult = (SendResult) obj;
        SessionTask session = (SessionTask) this.target;
        ChatClient client = (ChatClient) session.target;
        PendingSend pendingSend = (PendingSend) session.argument;
        long sequence = session.serial;
        HomeSnapshot snapshot;
        ChangeSet changes;
        String userId;
        try {
            synchronized (client.lock) {
                if (!client.isActivePendingSend(pendingSend, sequence)) {
                    return;
                }
                HomeSnapshot current = client.snapshots.current();
                if (current == null) {
                    snapshot = null;
                } else {
                    snapshot = ChatClient.mergeSnapshot(current, sendResult.entries, false);
                }
                changes = client.messages.applySendResult(sendResult).changes;
                client.pendingSends.remove(pendingSend.listener.appVersion);
                pendingSend.pendingSession = null;
                pendingSend.done = true;
                userId = (String) ((User) client.auth.reference).userId;
                // Only a snapshot that actually changed is stored and published.
                if (snapshot != null && snapshot != current) {
                    client.snapshots.replace(snapshot);
                } else {
                    snapshot = null;
                }
                String cursor = sendResult.cursor;
                if (cursor != null) {
                    client.recordCursor(cursor);
                    client.saveCursor(cursor);
                }
            }
        } catch (ProtocolException t) {
            // As for dispatch, a ProtocolException during apply becomes failSend, which receives
            // the same sequence.
            client.failSend(pendingSend, sequence, t);
            return;
        }
        client.events.publish(pendingSend.localId, client.clientId, userId, changes);
        client.publishChanges(pendingSend.localId, changes, null);
        if (snapshot != null) {
            client.publishSnapshot(pendingSend.localId, userId, snapshot);
            client.notifySnapshotChanged();
        }
        CompletionTask completionTask = new CompletionTask(client, pendingSend, null, 15);
        client.callbacks.post(completionTask);
    }

    /**
     * General constructor for the callback and UI kinds; target must match what the given kind's
     * branch casts it to.
     */
    public ChatSdkDispatcher(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    /**
     * Parses the limits for all four media types from one response body. Only voice must carry a
     * duration limit, and the first invalid entry throws ProtocolException, so no partial map is
     * ever returned.
     */
    public static ChatSdkDispatcher parseMediaLimits(JSONObject body) throws ProtocolException {
        EnumMap<MessageType, MediaLimit> limits = new EnumMap<>(MessageType.class);
        limits.put(MessageType.IMAGE, parseMediaLimit(body, MessageType.IMAGE, false));
        limits.put(MessageType.VOICE, parseMediaLimit(body, MessageType.VOICE, true));
        limits.put(MessageType.VIDEO, parseMediaLimit(body, MessageType.VIDEO, false));
        limits.put(MessageType.FILE, parseMediaLimit(body, MessageType.FILE, false));
        return new ChatSdkDispatcher((EnumMap) limits);
    }

    /**
     * Media-limit holder with kind 16. The map is copied into a new EnumMap, so later changes to
     * the caller's map do not show through.
     */
    public ChatSdkDispatcher(EnumMap<MessageType, MediaLimit> limits) {
        this.kind = 16;
        this.target = new EnumMap<>((EnumMap) limits);
    }

    /**
     * Marks the socket closed and not open under its lock, then disconnects outside the lock. A
     * connection that is already finished or closed is left alone, so repeated calls disconnect
     * only once.
     */
    public void markClosing() {
        SocketConnection socket;
        synchronized (((SocketConnection) this.target).lock) {
            socket = (SocketConnection) this.target;
            if (socket.finished || socket.closed) {
                return;
            }
            socket.closed = true;
            socket.open = false;
        }
        socket.socket.disconnect();
    }

    /**
     * Scans every entry in the preferences and keeps those whose string value parses as a valid
     * checkpoint for this server and user. Values that are not strings, or fail to parse or
     * validate, are skipped; with no preferences it returns an empty list.
     */
    public synchronized List listCheckpoints(String serverUrl, String userId) {
        if (this.target == null) {
            return Collections.emptyList();
        }
        ArrayList<ReadCheckpoint> checkpoints = new ArrayList<>();
        for (Map.Entry<String, ?> entry : ((SharedPreferences) this.target).getAll().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                ReadCheckpoint checkpoint = parseCheckpoint((String) value);
                if (checkpoint != null && checkpoint.server.equals(serverUrl)) {
                    if (checkpoint.userId.equals(userId)) {
                        checkpoints.add(checkpoint);
                    }
                }
            }
        }
        return checkpoints;
    }

    /**
     * Queues an HTTP request on the executor held in target and returns a handle the caller can
     * cancel. The path must start with the SDK prefix or IllegalArgumentException is thrown, and
     * the payload is cloned so that later changes by the caller do not affect what is sent.
     */
    public CancellableRequest submitRequest(String url, SessionTask tags, String commandKey, String endpoint, byte[] payload, String token, Fetcher fileCache, ResultCallback3 listener) {
        Objects.requireNonNull(url, "serverUrl");
        Objects.requireNonNull(tags, "authInfo");
        Objects.requireNonNull(endpoint, "path");
        Objects.requireNonNull(token, "operation");
        if (!endpoint.startsWith("/app/sdk/")) {
            throw new IllegalArgumentException("path must be an SDK endpoint");
        }
        byte[] payloadCopy = payload == null ? null : payload.clone();
        CancellableRequest task = new CancellableRequest(listener);
        Future submitted = ((ExecutorService) this.target).submit(new HttpRequestTask(this, url, tags, commandKey, endpoint, payloadCopy, token, fileCache, task));
        // The future is stored only after submission; checking cancelled afterwards covers a
        // cancel that arrived before future was set, which would otherwise be lost.
        task.future = submitted;
        if (task.cancelled.get()) {
            submitted.cancel(true);
        }
        return task;
    }

    /**
     * Sends a text frame and reports whether it went out. It returns false, instead of throwing,
     * when the connection is not open, is finished or closed, the socket itself is not open, or
     * the send throws a RuntimeException.
     */
    public boolean sendText(String text) {
        Objects.requireNonNull(text, "text");
        synchronized (((SocketConnection) this.target).lock) {
            SocketConnection socket = (SocketConnection) this.target;
            if (!socket.open || socket.finished || socket.closed || !socket.socket.isOpen()) {
                return false;
            }
            try {
                ((SocketConnection) this.target).socket.sendText(text);
                return true;
            } catch (RuntimeException error) {
                return false;
            }
        }
    }

    /**
     * Sets the socket's ping interval. A non-positive interval is rejected with
     * IllegalArgumentException, and a connection that is not fully open throws
     * IllegalStateException.
     */
    public void startHeartbeat(int intervalMillis) {
        if (intervalMillis <= 0) {
            throw new IllegalArgumentException("intervalMillis must be positive");
        }
        synchronized (((SocketConnection) this.target).lock) {
            SocketConnection socket = (SocketConnection) this.target;
            if (!socket.open || socket.finished || socket.closed || !socket.socket.isOpen()) {
                throw new IllegalStateException("WebSocket is not open");
            }
            ((SocketConnection) this.target).socket.setPingInterval(intervalMillis);
        }
    }

    /**
     * Socket-owner holder with kind 22; options is not stored.
     */
    public ChatSdkDispatcher(SocketOwner recorder, Object options) {
        this.kind = 22;
        this.target = recorder;
    }

    /**
     * Reads one media type's limit object by its wire name. max_bytes must be at least 1. For a
     * type that requires a duration, max_duration_ms must be present and between 1000 and 3600000
     * ms, so 60000 passes and 500 throws. For other types the duration must read as null, and any
     * value throws.
     */
    public static MediaLimit parseMediaLimit(JSONObject body, MessageType key, boolean requiresDuration) throws ProtocolException {
        JSONObject object = CompatHelper.readObject(body, key.wireName);
        long maxBytes = CompatHelper.readLong(object, "max_bytes");
        if (maxBytes < 1) {
            throw CompatHelper.protocolError("Media upload limit is invalid");
        }
        boolean hasMaxDuration = object.has("max_duration_ms");
        Long maxDuration = hasMaxDuration ? CompatHelper.readNullableLong(object, "max_duration_ms") : null;
        if (requiresDuration && (maxDuration == null || maxDuration < 1000 || maxDuration > 3600000)) {
            throw CompatHelper.protocolError("Media duration limit is invalid");
        }
        if (!requiresDuration && maxDuration != null) {
            throw CompatHelper.protocolError("Media duration limit is unexpected");
        }
        return new MediaLimit(maxBytes, maxDuration);
    }

    /**
     * Kind 20 takes the shared executor, and requireNonNull fails if it is not set yet. Every
     * other kind gets a WebSocket factory with a 3000 ms connection timeout.
     */
    public ChatSdkDispatcher(int i) {
        this.kind = i;
        switch (i) {
            case 20:
                ExecutorService executorService = ExecutorHolder.executor;
                Objects.requireNonNull(executorService, "executor");
                this.target = executorService;
                return;
            default:
                this.target = new WebSocketFactory().setConnectionTimeout(3000);
                return;
        }
    }

    @Override
    public void onItemClicked(ForwardTarget contactItem) {
        ((ForwardFragment) this.target).accept(contactItem);
    }

    /**
     * Decodes one stored checkpoint. Missing fields become empty strings, which then fail
     * validation, so a null, empty, malformed or invalid value yields null instead of an
     * exception.
     */
    public static ReadCheckpoint parseCheckpoint(String serialized) {
        if (serialized != null && !serialized.isEmpty()) {
            try {
                JSONObject json = new JSONObject(serialized);
                String server = json.optString("server_url", "");
                String user = json.optString("user_id", "");
                String conversation = json.optString("conversation_id", "");
                String seq = json.optString("read_seq", "");
                if (isValidCheckpoint(server, user, conversation, seq)) {
                    return new ReadCheckpoint(server, user, conversation, seq);
                }
                return null;
            } catch (JSONException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Every field must be non-empty and within its length cap (2048, 128, 512), and the sequence
     * must be at most 19 ASCII digits with no leading zero. For example "0" and "42" pass, while
     * "007" and "4a" fail.
     */
    public static boolean isValidCheckpoint(String server, String user, String conversation, String seq) {
        return !server.isEmpty()
                && server.length() <= 2048
                && !user.isEmpty()
                && user.length() <= 128
                && !conversation.isEmpty()
                && conversation.length() <= 512
                && !seq.isEmpty()
                && seq.length() <= 19
                && (seq.length() <= 1 || seq.charAt(0) != '0')
                && areDigits(seq);
    }

    /**
     * Accepts only the ASCII digits 0 to 9, so other Unicode digits are rejected; an empty string
     * passes here but is already rejected by the caller.
     */
    private static boolean areDigits(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    // One preference key per server, user and conversation: "read." followed by the hex SHA-256 of the three parts.
    public static String checkpointKey(String server, String user, String conversation) {
        try {
            // The result depends only on the three strings, so the same server, user and
            // conversation always map to the same key.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(server.getBytes(StandardCharsets.UTF_8));
            // Zero-byte separators keep part boundaries distinct, so ("ab", "c") and ("a", "bc")
            // hash differently.
            messageDigest.update((byte) 0);
            messageDigest.update(user.getBytes(StandardCharsets.UTF_8));
            messageDigest.update((byte) 0);
            byte[] bytes = messageDigest.digest(conversation.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder("read.");
            for (byte value : bytes) {
                // Masking gives the unsigned byte value. Each byte becomes two lowercase hex
                // digits, 64 in total; for example, byte -1 becomes 255 and then "ff".
                int unsigned = value & 255;
                result.append(Character.forDigit(unsigned >>> 4, 16));
                result.append(Character.forDigit(unsigned & 15, 16));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    /**
     * Creates a WebSocket for the URL and wraps it with the listener. The listener gets its
     * back-reference to the connection before it is registered, so events it receives can reach
     * the connection. Creation or connect errors are rethrown as IllegalStateException.
     */
    public SocketConnection openSocket(String url, SocketCallback messagePayloadListener) {
        WebSocket webSocket;
        Objects.requireNonNull(url, "url");
        try {
            webSocket = ((WebSocketFactory) this.target).createSocket(url);
        } catch (IOException | RuntimeException error) {
            throw new IllegalStateException("Unable to create WebSocket", error);
        }
        SocketConnection connection = new SocketConnection(webSocket, messagePayloadListener);
        messagePayloadListener.socket = connection;
        webSocket.addListener(messagePayloadListener);
        try {
            // The connection is returned at once; the outcome of the connect is reported later
            // through the listener.
            webSocket.connectAsynchronously();
            return connection;
        } catch (RuntimeException error) {
            // If starting the connect throws, the connection is cancelled before rethrowing, so a
            // socket that never started is not left registered.
            connection.cancel();
            throw new IllegalStateException("Unable to start WebSocket connection", error);
        }
    }

    /**
     * Stores a read checkpoint only if it moves forward. Invalid input or a missing store is
     * ignored silently, and an equal or lower sequence leaves the stored one unchanged.
     */
    public synchronized void saveCheckpoint(String server, String user, String conversation, String seq) {
        if (target != null && isValidCheckpoint(server, user, conversation, seq)) {
            String key = checkpointKey(server, user, conversation);
            ReadCheckpoint current = parseCheckpoint(((SharedPreferences) target).getString(key, null));
            if (current != null && current.server.equals(server) && current.userId.equals(user) && current.conversationId.equals(conversation)) {
                // For example, stored "99" and new "100" compare by length, so "100" is saved; a
                // new "98" or "99" returns without writing.
                if (compareSequence(seq, current.readSeq) <= 0) {
                    return;
                }
            }
            try {
                ((SharedPreferences) target).edit()
                        .putString(key, new JSONObject()
                                .put("server_url", server)
                                .put("user_id", user)
                                .put("conversation_id", conversation)
                                .put("read_seq", seq)
                                .toString())
                        .apply();
            } catch (JSONException error) {
                throw new IllegalStateException("Unable to encode read checkpoint", error);
            }
        }
    }

    /**
     * Removes the stored checkpoint only if its sequence is at or below upToSeq. For example,
     * stored "80" is removed for upToSeq "100", while stored "120" is kept.
     */
    public synchronized void clearCheckpoint(String server, String user, String conversation, String upToSeq) {
        if (target != null && isValidCheckpoint(server, user, conversation, upToSeq)) {
            String key = checkpointKey(server, user, conversation);
            ReadCheckpoint current = parseCheckpoint(((SharedPreferences) target).getString(key, null));
            if (current != null && current.server.equals(server) && current.userId.equals(user) && current.conversationId.equals(conversation) && compareSequence(current.readSeq, upToSeq) <= 0) {
                ((SharedPreferences) target).edit().remove(key).apply();
            }
        }
    }

    // Sequences are decimal strings without leading zeros, so a longer one is always larger.
    private static int compareSequence(String left, String right) {
        // "9" against "10" compares lengths 1 and 2 and returns negative. Only equal lengths fall
        // back to a character comparison, which matches numeric order for pure digit strings.
        int lengthCompare = Integer.compare(left.length(), right.length());
        return lengthCompare != 0 ? lengthCompare : left.compareTo(right);
    }

    /**
     * Unlike saving and clearing, this removes the key with no sequence check; any empty part
     * makes the call do nothing.
     */
    public synchronized void removeCheckpoint(String server, String user, String conversation) {
        if (target != null) {
            if (!server.isEmpty() && !user.isEmpty() && !conversation.isEmpty()) {
                ((SharedPreferences) target).edit().remove(checkpointKey(server, user, conversation)).apply();
            }
        }
    }

    /**
     * Returns the primary value of the draft entry for the conversation's target and conversation
     * ids. The result is null when no runtime instance is set or no entry is found.
     */
    public static String loadConversationSeq(Conversation session) {
        String seq = null;
        SdkRuntime ref = ImFacade.instance;
        Objects.requireNonNull(session, "conversation");
        SdkRuntime current = null;
        // The runtime instance is read under the class lock, so this sees the value set by the
        // code that publishes it under the same lock.
        synchronized (ImFacade.class) {
            current = ImFacade.instance;
        }
        if (current != null) {
            // The runtime's fourth slot is cast to ChatClient to look up the draft entry.
            LookupEntry entry = ((ChatClient) current.fourth).findDraft(session.targetId, session.conversationId);
            if (entry != null) {
                seq = (String) entry.primary;
            }
        }
        return seq;
    }
}

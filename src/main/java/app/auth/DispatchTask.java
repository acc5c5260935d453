/*
 * Runs one of fourteen background jobs on a single Runnable type, chosen by kind, with owner,
 * target, token and payload holding that job's inputs. Most kinds deliver a result to a listener.
 * They first check, under the owner's lock, that the listener is still registered with the same
 * token or that the session is still open at the same generation, and drop the task if not. They
 * then call the listener outside the lock and swallow any RuntimeException it throws. The other
 * kinds merge a call push into the stored pending calls, finish a message send, reduce a
 * message-load result into client state, or restamp a recorded video's MP4 times and post the
 * outcome to the main handler.
 */
package app.auth;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import app.ui.MediaFiles;
import app.chat2.Binding;
import app.chat2.SessionSnapshot;
import app.chat2.ConversationRecord2;
import app.chat2.ChatClient;
import app.chat2.ChatDiagnostics;
import app.chat2.Conversation;
import app.chat2.ConversationKey;
import app.chat2.ShareState;
import app.chat2.ConversationPage2;
import app.chat2.ConversationPage;
import app.chat2.ConversationSession;
import app.chat2.ConversationSnapshot3;
import app.chat2.ListenerCursor;
import app.chat2.DirectoryState;
import app.chat2.DispatchTask3;
import app.chat2.ErrorCallback;
import app.chat2.ErrorCode;
import app.chat2.FriendProfileSession;
import app.chat2.GroupProfileSession;
import app.chat2.HomeSnapshot;
import app.chat2.Listener;
import app.chat2.MemberDirectory;
import app.chat2.Message2;
import app.chat2.MessageQuery;
import app.chat2.MessageSearchSession;
import app.chat2.NoOpListener;
import app.chat2.ProtocolException;
import app.chat2.RecallEvent;
import app.chat2.ResultCallback3;
import app.chat2.SearchResults;
import app.chat2.SearchSnapshot;
import app.chat2.SessionTask;
import app.chat2.SnapshotUpdate;
import app.chat2.SearchSession;
import app.chat2.CursorUpdate;

import app.compat.CompatHelper;

import app.media.Interpolator;

import app.chat2.RemovalRecord;

import app.ui.ComposerRef;
import app.ui.DataCallbackDispatcher;
import app.ui.FileUtils;
import app.ui.FragmentTarget;
import app.ui.RemarkEditFragment;
import app.ui.StateRenderer;
import app.ui.TimedValue;
import app.ui.UserProfileFragment;
import app.ui.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public final class DispatchTask implements Runnable {
    /**
     * Selects the job that run() performs. Kinds 0 through 13 each have a branch, and any other
     * value makes run() return without doing anything.
     */
    public final int kind;
    public final Object owner;
    /**
     * Its meaning depends on kind. It can be the registration token or generation that must still
     * match before delivery, the retry delay in milliseconds for kind 0, or the largest accepted
     * file length in bytes for kind 13.
     */
    public final long token;
    public final Object target;
    public final Object payload;

    /**
     * Kind 2 hands a ShareState to a StateRenderer only if it is newer than anything this renderer
     * has already seen and not older than the store's current state.
     */
    private final void deliverLatestCallState() {
        ConversationPage conversationRecordStore = (ConversationPage) this.owner;
        StateRenderer stateRenderer = (StateRenderer) this.target;
        long token = this.token;
        ShareState conversationListState = (ShareState) this.payload;
        Object lock = conversationRecordStore.lock;
        synchronized (lock) {
            ListenerCursor cursor2 = (ListenerCursor) conversationRecordStore.listeners.get(stateRenderer);
            // The task is dropped if the renderer has been removed or its cursor position no
            // longer equals the token captured when the task was built.
            if (cursor2 == null || cursor2.position != token) {
                return;
            }
            long version = conversationListState.version;
            // For example, with the store at version 5 and lastSeen at 3, an incoming version 4 is
            // dropped as stale. An incoming 3 is dropped as a repeat, and only 5 or higher gets
            // through.
            if (version < conversationRecordStore.state.version || cursor2.lastSeen >= version) {
                return;
            }
            // lastSeen is updated inside the lock so that a task carrying an older version, if it
            // runs later, fails the check above.
            cursor2.lastSeen = version;
        }
        // Rendering happens after the lock is released. A RuntimeException from the renderer is
        // swallowed, so it never escapes run().
        try {
            stateRenderer.render(conversationListState);
        } catch (RuntimeException unused) {
        }
    }

    /**
     * Kind 3 reports a search failure to the RecallEvent, but only while the MessageSearchSession
     * is open and its generation still equals the token. A task from a closed or restarted search
     * is ignored.
     */
    private final void deliverConversationUpdate() {
        MessageSearchSession messageSearchSession = (MessageSearchSession) this.owner;
        long token = this.token;
        RecallEvent recallEvent = (RecallEvent) this.target;
        ProtocolException protocolException = (ProtocolException) this.payload;
        Object lock = messageSearchSession.lock;
        synchronized (lock) {
            if (!messageSearchSession.open || messageSearchSession.generation != token) {
                return;
            }
        }
        try {
            recallEvent.onFailure(protocolException);
        } catch (RuntimeException unused) {
        }
    }

    /**
     * Kind 4 delivers a page of search results under the same open-and-generation check as kind 3.
     */
    private final void deliverConversationEvent() {
        MessageSearchSession messageSearchSession = (MessageSearchSession) this.owner;
        long token = this.token;
        RecallEvent recallEvent = (RecallEvent) this.target;
        ConversationPage2 conversationPage2 = (ConversationPage2) this.payload;
        Object lock = messageSearchSession.lock;
        synchronized (lock) {
            if (!messageSearchSession.open || messageSearchSession.generation != token) {
                return;
            }
        }
        try {
            recallEvent.onResult(conversationPage2);
        } catch (RuntimeException unused) {
        }
    }

    /**
     * Kind 5 requires the snapshot's version to equal the directory's current version exactly. Any
     * snapshot that has been superseded, older or not, is dropped.
     */
    private final void deliverRecordUpdate() {
        MemberDirectory memberDirectory = (MemberDirectory) this.owner;
        Listener listener = (Listener) this.target;
        long token = this.token;
        DirectoryState directoryState = (DirectoryState) this.payload;
        Object lock = memberDirectory.lock;
        synchronized (lock) {
            Long l = (Long) memberDirectory.listeners.get(listener);
            if (l == null || l.longValue() != token || memberDirectory.state.version != directoryState.version) {
                return;
            }
        }
        try {
            listener.onEvent(directoryState);
        } catch (RuntimeException unused) {
        }
    }

    /**
     * Kind 6 requires the snapshot timestamp to equal the session's current state timestamp, so
     * only the latest state reaches the fragment.
     */
    private final void deliverListEvent() {
        FriendProfileSession friendProfileSession = (FriendProfileSession) this.owner;
        FragmentTarget fragmentTarget = (FragmentTarget) this.target;
        long token = this.token;
        SessionSnapshot callSnapshot = (SessionSnapshot) this.payload;
        Object lock = friendProfileSession.lock;
        synchronized (lock) {
            Long l = (Long) friendProfileSession.listeners.get(fragmentTarget);
            if (l == null || l.longValue() != token || friendProfileSession.state.timestamp != callSnapshot.timestamp) {
                return;
            }
        }
        try {
            // A requestCode of 0 routes the snapshot to a UserProfileFragment, and any other value
            // routes it to a RemarkEditFragment. A ClassCastException from a mismatched fragment
            // is a RuntimeException and is swallowed by the catch below.
            int i = fragmentTarget.requestCode;
            switch (i) {
                case 0:
                    ((UserProfileFragment) fragmentTarget.fragment).bindState(callSnapshot);
                    break;
                default:
                    ((RemarkEditFragment) fragmentTarget.fragment).applySessionState(callSnapshot);
                    break;
            }
        } catch (RuntimeException unused) {
        }
    }

    /**
     * Kind 7 forwards the group session's snapshot to a DataCallbackDispatcher when the token and
     * the state timestamp both still match.
     */
    private final void deliverSummaryEvent() {
        GroupProfileSession groupProfileSession = (GroupProfileSession) this.owner;
        DataCallbackDispatcher dataCallbackDispatcher = (DataCallbackDispatcher) this.target;
        long token = this.token;
        SessionSnapshot callSnapshot = (SessionSnapshot) this.payload;
        Object lock = groupProfileSession.lock;
        synchronized (lock) {
            Long l = (Long) groupProfileSession.listeners.get(dataCallbackDispatcher);
            if (l == null || l.longValue() != token || groupProfileSession.state.timestamp != callSnapshot.timestamp) {
                return;
            }
        }
        try {
            dataCallbackDispatcher.onUpdate(callSnapshot);
        } catch (RuntimeException unused) {
        }
    }

    /**
     * Kind 8 delivers the error only if the client's currentToken still equals the token captured
     * at scheduling time.
     */
    private final void deliverReadReceipt() {
        ChatClient chatClient = (ChatClient) this.owner;
        long token = this.token;
        ErrorCallback errorCallback = (ErrorCallback) this.target;
        ProtocolException protocolException = (ProtocolException) this.payload;
        Object lock = chatClient.lock;
        synchronized (lock) {
            if (chatClient.currentToken != token) {
                return;
            }
        }
        try {
            errorCallback.onError(protocolException);
        } catch (RuntimeException unused) {
        }
    }

    /**
     * Kind 9 finishes a send. All client state is changed under the client lock, and listeners are
     * published to only after the lock is released. The result's conversation is folded into the
     * cached home snapshot, the task is cleaned up, and a snapshot follow-up or a finishSend call
     * ends the send.
     */
    private final void completeSendTask() {
        CursorUpdate tineyBoxRecord = (CursorUpdate) this.owner;
        SessionTask task = (SessionTask) this.target;
        long token = this.token;
        Binding result = (Binding) this.payload;
        ChatClient client = tineyBoxRecord.store;
        HomeSnapshot home;
        ConversationSnapshot3 snapshot;
        boolean changed;
        String accountName;
        try {
            Object lock = client.lock;
            synchronized (lock) {
                // If the task is no longer the current send for this token, nothing is touched and
                // nothing is published.
                if (!client.isSendTaskCurrent(task, token)) {
                    return;
                }
                HomeSnapshot previous = client.homeCache.load();
                // With no cached home snapshot there is nothing to update, so home stays null and
                // no home event is published.
                if (previous == null) {
                    home = null;
                } else {
                    home = ChatClient.applyConversation(previous, result.conversation, false);
                }
                // For a cancelled task, the send result is not applied to the session. With a null
                // snapshot, the send ends through finishSend with null below.
                if (task.cancelReason != null) {
                    snapshot = null;
                    changed = false;
                } else {
                    SnapshotUpdate update = client.sessionHolder.applySendResult(result,
                            client.sendContext(task.listener, task.conversation.id));
                    snapshot = update.snapshot;
                    changed = update.changed;
                }
                // Cleanup runs whether or not the task was cancelled: the pending entry is removed
                // by local id, the handle is cleared, the task is marked finished and it is
                // unregistered from the client.
                client.pendingMap.remove(task.conversation.localId);
                task.handle = null;
                task.finished = true;
                client.removeTask(task);
                accountName = client.clientId;
                // The home snapshot is stored only when applyConversation returned a different
                // instance. Otherwise home is reset to null, so the publish step below skips it.
                if (home != null && home != previous) {
                    client.homeCache.store(home);
                } else {
                    home = null;
                }
                String clientMessageId = result.clientMessageId;
                // The local id mapping is released and forgotten only when the result carries a
                // client message id.
                if (clientMessageId != null) {
                    client.releaseLocalId(clientMessageId);
                    client.forgetLocalId(clientMessageId);
                }
            }
        } catch (ProtocolException e) {
            // A ProtocolException raised while applying the result sends the task through
            // failSendTask. Nothing is published, and no follow-up or refresh is scheduled.
            client.failSendTask(task, token, e);
            return;
        }
        // Publishing happens outside the lock, so listeners can call back into the client without
        // blocking on it.
        if (snapshot != null) {
            client.eventSink.publish(task.listener, client.userId, accountName, snapshot);
        }
        if (home != null) {
            client.publishHome(task.listener, accountName, home);
            client.notifyHomeChanged();
        }
        // With a snapshot, completion is handed to a kind 14 task from app.tasks on the client
        // scheduler, carrying the snapshot and the sent message. Without one, the send finishes
        // here with null.
        if (snapshot != null) {
            Message2 message = result.message;
            app.tasks.DispatchTask followUp = new app.tasks.DispatchTask(client, task, snapshot, message, 14);
            client.scheduler.submit(followUp);
        } else {
            client.finishSend(task, null);
        }
        // A changed session triggers a refresh of the conversation, with a listener that ignores
        // the outcome.
        if (changed) {
            client.refreshConversation(task.conversation.id, NoOpListener.INSTANCE);
        }
    }

    /**
     * Kind 10 reduces a message-load result into client state under the client lock. It then
     * publishes, finishes or fails the load outside the lock. In every path past the currency
     * check it calls continueLoading for the conversation.
     */
    private final void reduceMessageResult() {
        app.session.SessionTask attempt = (app.session.SessionTask) this.owner;
        RemovalRecord task = (RemovalRecord) this.target;
        long token = this.token;
        ConversationRecord2 result = (ConversationRecord2) this.payload;
        ChatClient client = (ChatClient) attempt.target;
        ProtocolException error = null;
        boolean homeChanged = false;
        boolean hadSnapshot = false;
        boolean refreshNow = false;
        HomeSnapshot home = null;
        String accountName = null;
        ConversationSnapshot3 snapshot = null;
        boolean changed = false;
        synchronized (client.lock) {
            // A load task that is no longer current for this token is dropped without side
            // effects. This includes continueLoading.
            if (!client.isLoadTaskCurrent(task, token)) {
                return;
            }
            try {
                // The result must belong to the conversation the task asked for. A mismatch is
                // treated as a protocol error.
                if (!task.conversation.id.equals(result.conversationId)) {
                    throw CompatHelper.newProtocolError("Message result changed its conversation");
                }
                Conversation conversation = result.conversation;
                if (conversation != null && client.isMembershipInactive(conversation)) {
                    throw new ProtocolException(ErrorCode.CONVERSATION_NOT_FOUND,
                            "Group membership is no longer active");
                }
                // A transient conversation gets a snapshot built straight from the query. The
                // session holder and the home cache are left alone, and the load finishes without
                // publishing.
                if (task.conversation.isTransient()) {
                    snapshot = ConversationSnapshot3.fromQuery(result);
                } else {
                    // Pending ids from the active chat are passed only when that chat belongs to
                    // the same account and the same conversation. Otherwise an empty array is
                    // passed.
                    ConversationSession session = client.activeChat;
                    SnapshotUpdate update = client.sessionHolder.applyMessageResult(result, task.anchorTime,
                            session != null && client.activeSession == task.account
                                    && session.conversationId.equals(result.conversationId)
                                    ? session.pendingIds : new String[0]);
                    snapshot = update.snapshot;
                    accountName = client.clientId;
                    // For a type 2 conversation, the resolved conversation is required and is
                    // merged into the home snapshot. The home snapshot is stored, and later
                    // published, only if that produced a new instance.
                    if (task.conversation.type == 2) {
                        if (conversation == null) {
                            throw CompatHelper.newProtocolError("Resolved conversation is missing");
                        }
                        HomeSnapshot previous = client.homeCache.load();
                        home = ChatClient.applyConversation(previous, conversation, false);
                        if (home != previous) {
                            client.homeCache.store(home);
                            homeChanged = true;
                        }
                    }
                    changed = update.changed;
                    // A change to the conversation currently open for this account is refreshed
                    // right away. A change to any other conversation is only scheduled for refresh
                    // below.
                    refreshNow = changed
                            && task.conversation.id.equals(client.openConversations.currentFor(task.account));
                }
            } catch (ProtocolException e) {
                error = e;
                // hadSnapshot records whether an earlier timeline exists for this conversation. It
                // feeds the recovery field of the diagnostic report.
                hadSnapshot = client.sessionHolder.findSnapshot(task.conversation.id) != null;
            }
            // The load is removed from pendingLoads and marked finished even on error, so the same
            // task is never reduced twice.
            client.pendingLoads.remove(Long.valueOf(task.id));
            task.inFlight = null;
            task.finished = true;
        }
        if (error == null && task.conversation.isTransient()) {
            client.finishLoad(task, snapshot);
        } else if (error == null) {
            client.eventSink.publish(task.account, client.userId, accountName, snapshot);
            if (home != null && homeChanged) {
                client.publishHome(task.account, accountName, home);
                client.notifyHomeChanged();
            }
            client.updateConversation(task.account, snapshot, result.conversation);
            client.finishLoad(task, snapshot);
            if (refreshNow) {
                client.refreshConversation(task.conversation.id, NoOpListener.INSTANCE);
            } else if (changed) {
                client.scheduleRefresh(task.account, task.conversation.id);
            }
        } else {
            String userId = client.userId;
            app.session.SessionTask taskAttempt = task.account;
            ConversationKey key = task.conversation;
            String conversationId = key.id;
            // A thread id is reported only for type 6 conversations.
            String threadId = key.type == 6 ? key.threadId : null;
            ConversationSnapshot3 previousSnapshot = client.sessionHolder.findSnapshot(conversationId);
            ExecutorService executor = ChatDiagnostics.executor;
            ErrorCode code = error.code;
            report: {
                // No report is sent for errors whose code category is 4 or for CANCELLED. The load
                // still fails through failLoad below.
                if (code.category != 4 && code != ErrorCode.CANCELLED) {
                    JSONObject details = new JSONObject();
                    try {
                        details.put("stage", "local_state_reduction");
                        details.put("recovery", hadSnapshot ? "retained_previous_timeline" : "unavailable");
                        // Summary-mismatch diagnostics are attached only for a PROTOCOL_ERROR
                        // whose message mentions "summary", compared case-insensitively.
                        if (error.code == ErrorCode.PROTOCOL_ERROR && error.getMessage() != null
                                && error.getMessage().toLowerCase(Locale.ROOT).contains("summary") && result != null) {
                            details.put("summary_mismatch",
                                    ChatDiagnostics.buildSyncDiagnostics(previousSnapshot, result));
                        }
                    } catch (Exception e) {
                        // If building the JSON details throws, the report is skipped, but failLoad
                        // still runs.
                        break report;
                    }
                    ChatDiagnostics.reportEvent(client.clientId, taskAttempt, ChatDiagnostics.severityOf(error),
                            ChatDiagnostics.errorCode(error),
                            error.getMessage() == null ? error.code.name() : error.getMessage(),
                            "message_list.reduce", conversationId, threadId, null, hadSnapshot, details, error);
                }
            }
            client.failLoad(task, error);
        }
        // Loading continues for the conversation after success and after failure alike.
        client.continueLoading(task.conversation.id);
    }

    /**
     * Kind 11 reports a failure to the search callback only while the SearchSession is open and
     * its generation equals the token.
     */
    private final void deliverCallFailure() {
        SearchSession timedValueHolder = (SearchSession) this.owner;
        long token = this.token;
        ResultCallback3 resultListener = (ResultCallback3) this.target;
        ProtocolException protocolException = (ProtocolException) this.payload;
        Object lock = timedValueHolder.lock;
        synchronized (lock) {
            if (!timedValueHolder.open || timedValueHolder.generation != token) {
                return;
            }
        }
        try {
            resultListener.onFailure(protocolException);
        } catch (RuntimeException unused) {
        }
    }

    /**
     * Kind 12 delivers search results under the same open-and-generation check as kind 11.
     */
    private final void deliverCallResult() {
        SearchSession timedValueHolder = (SearchSession) this.owner;
        long token = this.token;
        ResultCallback3 resultListener = (ResultCallback3) this.target;
        SearchResults searchResults = (SearchResults) this.payload;
        Object lock = timedValueHolder.lock;
        synchronized (lock) {
            if (!timedValueHolder.open || timedValueHolder.generation != token) {
                return;
            }
        }
        try {
            resultListener.onResult(searchResults);
        } catch (RuntimeException unused) {
        }
    }

    @Override
    public final void run() {
        // There is no default branch, so a kind outside 0 to 13 makes run() do nothing.
        int i2 = this.kind;
        switch (i2) {
            case 0: {
                // Kind 0 records an incoming call push for an account, then either dispatches
                // pending calls now or schedules a retry.
                CallPushManager manager = (CallPushManager) this.owner;
                String accountId = (String) this.payload;
                String account = CallPushManager.trimOrEmpty(accountId);
                long now = System.currentTimeMillis();
                JSONObject message = (JSONObject) this.target;
                boolean isCall = "call".equals(message.optString("type", ""));
                // Only messages whose type is exactly "call" and that have a non-blank account are
                // processed.
                if (!isCall || account.isEmpty()) {
                    return;
                }
                // The call may arrive as a nested object or as a JSON string. A string that fails
                // to parse drops the push.
                JSONObject call = message.optJSONObject("call");
                if (call == null) {
                    String callJson = message.optString("call", "");
                    if (callJson.isEmpty()) {
                        call = null;
                    } else {
                        try {
                            call = new JSONObject(callJson);
                        } catch (JSONException unused) {
                            return;
                        }
                    }
                }
                if (call == null) {
                    return;
                }
                String callId = CallPushManager.trimOrEmpty(call.optString("call_id", ""));
                // Call ids that do not match CALL_ID_PATTERN are ignored.
                if (!CallPushManager.CALL_ID_PATTERN.matcher(callId).matches()) {
                    return;
                }
                // Negative version and server_time values are clamped to 0.
                long version = Math.max(0L, call.optLong("version", 0L));
                PendingCall pendingCall = new PendingCall(callId, account, version,
                        Math.max(0L, call.optLong("server_time", 0L)), now);
                // The new call is merged by callId. For example, if a call with version 5 is
                // already stored, an incoming version 4 is discarded. An incoming 5 or higher
                // replaces the stored call, which refreshes its receive time. An unknown callId is
                // appended.
                ArrayList<PendingCall> pendingCalls = manager.loadPendingCalls();
                int i3 = 0;
                while (true) {
                    if (i3 >= pendingCalls.size()) {
                        pendingCalls.add(pendingCall);
                        break;
                    } else {
                        if (pendingCalls.get(i3).callId.equals(pendingCall.callId)) {
                            PendingCall existing = pendingCalls.get(i3);
                            if (pendingCall.version >= existing.version) {
                                pendingCalls.set(i3, pendingCall);
                            }
                            break;
                        } else {
                            i3++;
                        }
                    }
                }
                // The list is pruned against the local receive time before it is saved.
                manager.savePendingCalls(CallPushManager.selectRecentCalls(pendingCalls, now));
                // Any scheduled retry is cancelled and the attempt count restarts at 0, so each
                // push begins a fresh dispatch cycle.
                manager.attempts = 0;
                manager.mainHandler.removeCallbacks(manager.retryTask);
                long delay = this.token;
                // A positive delay posts the retry task on the main handler after that many
                // milliseconds. A delay of zero or less dispatches immediately on this thread.
                if (delay > 0) {
                    manager.mainHandler.postDelayed(manager.retryTask, delay);
                    return;
                } else {
                    manager.dispatchPending();
                    return;
                }
            }
            case 1: {
                // Kind 1 applies a SearchSnapshot to a composer under the same cursor rule as kind
                // 2, keyed by sessionId. For example, with the session at sessionId 7 and lastSeen
                // at 6, only 7 or higher is applied, and lastSeen then becomes that value.
                ConversationSession conversationSession = (ConversationSession) this.owner;
                ComposerRef composerRef = (ComposerRef) this.target;
                long token = this.token;
                SearchSnapshot searchSnapshot = (SearchSnapshot) this.payload;
                Object lock = conversationSession.lock;
                synchronized (lock) {
                    ListenerCursor timestamp = conversationSession.listeners.get(composerRef);
                    if (timestamp == null || timestamp.position != token) {
                        return;
                    }
                    long sessionId = searchSnapshot.sessionId;
                    if (sessionId < conversationSession.state.sessionId || timestamp.lastSeen >= sessionId) {
                        return;
                    }
                    timestamp.lastSeen = sessionId;
                }
                try {
                    composerRef.composer.applySession(searchSnapshot);
                } catch (RuntimeException unused) {
                }
                return;
            }
            case 2:
                deliverLatestCallState();
                return;
            case 3:
                deliverConversationUpdate();
                return;
            case 4:
                deliverConversationEvent();
                return;
            case 5:
                deliverRecordUpdate();
                return;
            case 6:
                deliverListEvent();
                return;
            case 7:
                deliverSummaryEvent();
                return;
            case 8:
                deliverReadReceipt();
                return;
            case 9:
                completeSendTask();
                return;
            case 10:
                reduceMessageResult();
                return;
            case 11:
                deliverCallFailure();
                return;
            case 12:
                deliverCallResult();
                return;
            case 13: {
                // Kind 13 rewrites the MP4 time fields of a recorded video to the current time. It
                // then checks the file size and posts either the finished video with a thumbnail
                // or a failure to the callback on the main handler.
                MediaFiles holder = (MediaFiles) this.owner;
                File videoFile = (File) holder.source;
                RandomAccessFile randomAccessFile = null;
                try {
                    // MP4 times count seconds since 1904 and must fit in 32 bits
                    long time = (System.currentTimeMillis() / 1000) + 2082844800;
                    // Adding the offset turns Unix seconds into MP4-epoch seconds. Any value
                    // outside 1 to 4294967295 leaves the file's time fields unchanged.
                    if (time > 0 && time <= 4294967295L) {
                        long length = videoFile.length();
                        // Files of 32 bytes or less are not patched.
                        if (length > 32) {
                            randomAccessFile = new RandomAccessFile(videoFile, "rw");
                            List boxes = ViewUtils.extractMoovBox(randomAccessFile, length);
                            // With no time fields found, nothing is written and no sync is done.
                            if (boxes != null && !boxes.isEmpty()) {
                                int i5 = 0;
                                while (i5 < boxes.size()) {
                                    TimedValue field = (TimedValue) boxes.get(i5);
                                    int size = field.count;
                                    byte[] bytes = new byte[size];
                                    // An 8-byte field gets the time at offset 4, leaving its upper
                                    // four bytes zero. Any other size gets it at offset 0. Each
                                    // buffer is then written at the position held in
                                    // field.timestamp.
                                    if (size == 8) {
                                        ViewUtils.writeIntBigEndian(time, bytes, 4);
                                    } else {
                                        ViewUtils.writeIntBigEndian(time, bytes, 0);
                                    }
                                    randomAccessFile.seek(field.timestamp);
                                    randomAccessFile.write(bytes);
                                    i5++;
                                }
                                // The writes are synced to storage before the file's length is
                                // read below.
                                randomAccessFile.getFD().sync();
                            }
                        }
                    }
                } catch (Exception unused) {
                } finally {
                    // Any failure while patching is swallowed. The file is still checked and
                    // delivered below.
                    if (randomAccessFile != null) {
                        try {
                            randomAccessFile.close();
                        } catch (IOException unused) {
                        }
                    }
                }
                videoFile.setLastModified(System.currentTimeMillis());
                long fileLength = videoFile.length();
                boolean isFile = videoFile.isFile();
                Handler handler = FileUtils.mainHandler;
                HostApiClient callback = (HostApiClient) this.target;
                long maxLength = this.token;
                // The video is accepted only if it is a regular file of at least 1 byte and no
                // more than the limit carried in token. For example, with a limit of 100, a
                // 150-byte file fails with reason 1, while a missing or empty file fails with
                // reason 2.
                if (isFile && fileLength >= 1 && fileLength <= maxLength) {
                    File thumbnailFile = (File) holder.fourth;
                    Uri thumbnailUri = null;
                    // An existing thumbnail file is used as is. Otherwise a thumbnail is read from
                    // the video and written out, and if that also yields nothing, thumbnailUri
                    // stays null.
                    if (thumbnailFile.isFile()) {
                        thumbnailUri = Uri.fromFile(thumbnailFile);
                    }
                    if (thumbnailUri == null) {
                        Context context = (Context) this.payload;
                        byte[] thumbnail = Interpolator.readThumbnail(context.getContentResolver(), Uri.fromFile(videoFile));
                        if (thumbnail != null) {
                            thumbnailUri = FileUtils.writeFileUri(holder, thumbnail);
                        }
                    }
                    handler.post(new DispatchTask3(callback, 24,
                            new RecallEvent(Uri.fromFile(videoFile), videoFile.getName(), fileLength, thumbnailUri)));
                } else {
                    // A rejected video has its file deleted before the failure is posted.
                    FileUtils.deleteFileLocked(holder);
                    int reason = fileLength > maxLength ? 1 : 2;
                    handler.post(new FocusChangeTask(callback, reason, 1));
                }
                return;
            }
        }
    }

    /**
     * The kind 0 constructor. The account id goes in payload and the retry delay goes in token.
     */
    public DispatchTask(CallPushManager manager, JSONObject message, String accountId, long delay) {
        this.kind = 0;
        this.owner = manager;
        this.target = message;
        this.payload = accountId;
        this.token = delay;
    }

    /**
     * This constructor and the next one differ only in argument order. Both store each argument in
     * the field of the same name.
     */
    public DispatchTask(Object owner, Object target, long token, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
        this.token = token;
        this.payload = payload;
    }

    public DispatchTask(Object owner, long token, Object target, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.token = token;
        this.target = target;
        this.payload = payload;
    }
}

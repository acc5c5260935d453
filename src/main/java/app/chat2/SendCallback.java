/*
 * Handles the result of the pending session request for a ChatClient, identified by the request id
 * it was created with. Each callback first checks under client.lock that this id still equals
 * client.generation and that the state is 5; otherwise the result is stale and ignored. onSuccess
 * promotes the pending task to the active session in state 6 and captures snapshots, queued tasks
 * and follow-up work inside the lock, then runs notifications after releasing it. onError either
 * retries once through a token refresh or ends the attempt, and onTimeout only records the
 * timeout.
 */
package app.chat2;

import app.auth.User;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import app.session.SessionTask;

public final class SendCallback implements CallCallback {

    public final ChatClient owner;
    /**
     * Generation value the client had when this request started; once the generation changes,
     * every callback here does nothing.
     */
    public final long requestId;

    public SendCallback(ChatClient owner, long requestId) {
        this.owner = owner;
        this.requestId = requestId;
    }

    @Override
    public final void onSuccess(HomeSnapshot snapshot) {
        ChatClient client = owner;
        long activeRequestId = requestId;
        HomeSnapshot next;
        boolean hasChanges;
        String nextToken;
        String pendingToken;
        ArrayList queuedTasks;
        ArrayList unreadChanges;
        PendingRefresh pendingRefresh;
        ChangeAccumulator changeSet;
        ConversationSession conversationSession;
        User confirmedTarget;
        UserProfile profile;
        int queuedUnreadMessages;
        int queuedUnreadNotices;
        synchronized (client.lock) {
            if (client.generation != activeRequestId || client.state != 5) {
                return;
            }
            SessionTask sentTask = client.pendingTask;
            if (sentTask == null) {
                return;
            }
            // The sent task becomes the active session and pendingRevision is reset, before a
            // cached profile may supply a revision below.
            client.activeSession = sentTask;
            client.pendingTask = null;
            User target = (User) sentTask.target;
            pendingToken = target.userId;
            client.pendingRevision = -1L;
            client.state = 6;
            // pendingTimeout, set by onTimeout, is applied and also passed to forwarding and
            // caching.
            client.applyTimeout(client.pendingTimeout);
            ForwardResult forward = client.forwardResult(snapshot, client.pendingTimeout);
            HomeSnapshot sentSnapshot = forward.state;
            CacheStore cached = client.cacheSnapshot(client.pendingTimeout, pendingToken, sentSnapshot);
            next = (HomeSnapshot) cached.first;
            profile = (UserProfile) cached.second;
            // When the cache produced a profile, the active session is rebuilt with the profile's
            // summary as its target, keeping the original argument and serial.
            if (profile != null) {
                User summary = profile.toSummary();
                SessionTask queuedTask = client.activeSession;
                String profileToken = (String) queuedTask.argument;
                long queuedCreatedAt = queuedTask.serial;
                client.activeSession = new SessionTask(summary, profileToken, queuedCreatedAt);
                client.pendingRevision = ((UserProfile) cached.second).profileUpdatedAt;
            }
            SessionTask confirmedTask = client.activeSession;
            client.onSessionActive(confirmedTask);
            confirmedTarget = (User) confirmedTask.target;
            client.cachedLogin = confirmedTarget;
            conversationSession = client.activeChat;
            hasChanges = forward.changed;
            HomeSnapshot target1 = next;
            client.readPositionTracker.updateReadPosition(target1);
            HomeSnapshot followUp = next;
            nextToken = client.resolveNextToken(followUp);
            client.lastError = null;
            // Queued tasks are copied and the shared list is cleared inside the lock. The copy can
            // then be processed after release, while tasks added later go to the emptied list.
            ArrayList ownedTasks = client.queued;
            queuedTasks = new ArrayList(ownedTasks);
            ownedTasks.clear();
            client.needsReload = false;
            queuedUnreadMessages = next.unreadMessages;
            queuedUnreadNotices = next.unreadNotices;
            UnreadCounts unread = new UnreadCounts(queuedUnreadMessages, queuedUnreadNotices);
            unreadChanges = client.buildChanges(unread, true);
            // Opening a pending conversation takes priority, and a pending refresh is queued only
            // when no open is pending. At most one of changeSet and pendingRefresh ends up
            // non-null.
            if (client.pendingOpen) {
                client.pendingOpen = false;
                User opened = (User) client.activeSession.target;
                String openedToken = opened.userId;
                changeSet = client.openConversation(activeRequestId, openedToken, false, false, null, null, null, null);
                pendingRefresh = null;
            } else {
                if (client.pendingRefresh) {
                    long cursor = client.pendingCursor;
                    pendingRefresh = client.queueRefresh(activeRequestId, cursor);
                } else {
                    pendingRefresh = null;
                }
                changeSet = null;
            }
        }
        // The lock is released from here on, and only values captured above are used, so client
        // calls and listeners run without holding client.lock.
        long flushedRequestId = activeRequestId;
        HomeSnapshot confirmedSnapshot = next;
        String confirmedToken = pendingToken;
        client.applyConfirmed(flushedRequestId, confirmedToken, confirmedSnapshot);
        client.notifyQueued(unreadChanges);
        client.flushPending();
        client.clearPending();
        client.publishState();
        if (conversationSession != null) {
            conversationSession.updateUser(confirmedTarget);
            // A refresh failure is swallowed so the remaining follow-up steps still run.
            try {
                conversationSession.refreshMessages();
            } catch (ProtocolException ignored) {
            }
        }
        long queuedRequestId = activeRequestId;
        ArrayList blockedTasks = queuedTasks;
        // The copied queued tasks are handed to failQueued with a null cause, unlike onError,
        // which passes the error.
        client.failQueued(queuedRequestId, blockedTasks, null);
        if (pendingRefresh != null) {
            PendingRefresh refresh = pendingRefresh;
            client.applyRefresh(refresh);
        }
        if (changeSet != null) {
            ChangeAccumulator changes = changeSet;
            client.applyChanges(changes);
        }
        if (hasChanges) {
            client.flushListeners();
        }
        boolean hasNextToken = nextToken != null;
        // A follow-up token resolved from the snapshot starts another fetch, with NoOpListener as
        // its callback.
        if (hasNextToken) {
            NoOpListener fetchCallback = NoOpListener.INSTANCE;
            String fetchToken = nextToken;
            client.fetchToken(fetchToken, fetchCallback);
        }
        client.finishUpdate();
    }

    @Override
    public final void onError(ProtocolException error) {
        ChatClient client = owner;
        long activeRequestId = requestId;
        String tokenToFetch;
        ArrayList queuedTasks;
        ConversationSession conversationSession;
        synchronized (client.lock) {
            if (client.generation != activeRequestId || client.state != 5) {
                return;
            }
            ErrorCode code = error.code;
            // Only expired or invalid tokens can retry, and only while retryCount is 0 and a
            // pending task is still present. For example, a first TOKEN_EXPIRED retries, but a
            // second one after retryCount became 1 fails.
            boolean retryable = code == ErrorCode.TOKEN_EXPIRED || code == ErrorCode.TOKEN_INVALID;
            boolean retryless;
            if (!retryable) {
                retryless = false;
            } else {
                retryless = client.retryCount == 0;
            }
            SessionTask retryTask = client.pendingTask;
            if (!retryless || retryTask == null) {
                client.pendingTask = null;
                client.activeSession = null;
                client.pendingRevision = -1L;
                boolean keepSession;
                if (client.cachedLogin == null) {
                    keepSession = false;
                } else {
                    // These error kinds end the session even with an active user.
                    switch (code.ordinal()) {
                        case 4:
                        case 7:
                        case 11:
                        case 12:
                        case 13:
                            keepSession = false;
                            break;
                        default:
                            keepSession = true;
                            break;
                    }
                }
                // Keeping the session returns to state 3 with a cancellation error and later
                // notifies the open conversation. Ending it clears the cached login, read
                // snapshot, cache tracker and outgoing records, and stores the real error in state
                // 7.
                if (keepSession) {
                    client.state = 3;
                    client.lastError = ChatClient.cancelledError();
                    conversationSession = client.activeChat;
                } else {
                    client.cachedLogin = null;
                    ((AtomicReference) client.readPositionTracker.snapshotRef).set(null);
                    client.cacheTracker.clear();
                    client.outgoing.clear();
                    client.state = 7;
                    client.lastError = error;
                    conversationSession = null;
                }
                client.resetSession();
                ArrayList failedTasks = client.queued;
                queuedTasks = new ArrayList(failedTasks);
                failedTasks.clear();
                tokenToFetch = null;
            } else {
                User target = (User) retryTask.target;
                String token = target.userId;
                client.pendingTask = null;
                // Setting retryCount to 1 limits this path to one retry. The token refresh starts
                // after the lock is released and reports to a ConnectionCallback with the same
                // request id.
                client.retryCount = 1;
                client.state = 4;
                client.lastError = null;
                client.resetSession();
                tokenToFetch = token;
                queuedTasks = null;
                conversationSession = null;
            }
        }
        client.requestTracker.complete(activeRequestId);
        client.flushPending();
        // queuedTasks is non-null only on the failure path. There, dispatchQueued runs first and
        // the copied tasks are then failed with the original error.
        if (queuedTasks != null) {
            client.dispatchQueued();
        }
        if (conversationSession != null) {
            conversationSession.applyError(ChatClient.cancelledError());
        }
        if (tokenToFetch != null) {
            ConnectionCallback tokenCallback = new ConnectionCallback(client, activeRequestId);
            client.tokenRefresher.refreshToken(activeRequestId, tokenToFetch, tokenCallback);
        } else if (queuedTasks != null) {
            ProtocolException cause = error;
            ArrayList tasksToFail = queuedTasks;
            client.failQueued(activeRequestId, tasksToFail, cause);
        }
    }

    @Override
    public final void onTimeout(long timeoutMillis) {
        ChatClient client = owner;
        long activeRequestId = requestId;
        synchronized (client.lock) {
            // Only a timeout for the current request is recorded; onSuccess later uses
            // pendingTimeout.
            if (client.generation == activeRequestId && client.state == 5) {
                client.timedOut = true;
                client.pendingTimeout = client.timeoutFor(timeoutMillis);
            }
        }
    }

}

/*
 * Applies the outcome of one queued conversation-state operation to the ChatClient. Each entry
 * point first checks, under chatClient.lock, that the generation still matches, the state is 6 and
 * the active session belongs to the same user id. If any check fails it returns without completing
 * the operation's callback. A token error on a first attempt is retried once, either directly or
 * through a new call. A successful reply updates the home snapshot, the store and the caches under
 * the lock, then notifies listeners, profile sessions and waiters, completes the callback and may
 * request a full sync.
 */
package app.chat2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.auth.User;
import app.session.SessionTask;

public final class ConversationLoadTask implements ConversationStateListener {
    public final ChatClient owner;
    public final PendingOperation request;

    public ConversationLoadTask(ChatClient owner, PendingOperation request) {
        this.owner = owner;
        this.request = request;
    }

    /**
     * Decides whether a failed operation is retried or failed. Example: attempt 0 with
     * TOKEN_EXPIRED and a new token in the active session calls retryOperation with attempt 1. If
     * that retry also fails with TOKEN_EXPIRED, attempt is 1 and the callback completes with the
     * error.
     */
    public final void retryOnTokenError(ProtocolException protocolException) {
        ChatClient chatClient = owner;
        PendingOperation pendingOperation = request;
        PendingOperation retry;
        CallRetry callRetry;
        synchronized (chatClient.lock) {
            SessionTask session = chatClient.activeSession;
            if (chatClient.generation != pendingOperation.generation || chatClient.state != 6 || session == null
                    || !(((User) session.target).userId).equals(((User) pendingOperation.session.target).userId)) {
                return;
            }
            retry = null;
            callRetry = null;
            ErrorCode code = protocolException.code;
            if ((code == ErrorCode.TOKEN_EXPIRED || code == ErrorCode.TOKEN_INVALID) && pendingOperation.attempt == 0) {
                SessionTask current = chatClient.activeSession;
                // The retry copies the operation but binds it to the current active session.
                retry = new PendingOperation(pendingOperation.generation, current, pendingOperation.conversationId, pendingOperation.settingUpdate, pendingOperation.callback, pendingOperation.attempt + 1);
                // Same token as the failed attempt: refresh it through a new call instead of retrying directly
                if (((String) current.argument).equals((String) pendingOperation.session.argument)) {
                    callRetry = chatClient.createCall(pendingOperation.generation, ((User) chatClient.activeSession.target).userId, false, false, retry, null, null, null);
                    retry = null;
                }
            }
        }
        if (retry != null) {
            chatClient.retryOperation(retry);
        } else if (callRetry != null) {
            chatClient.startCall(callRetry);
        } else if ((protocolException.code != ErrorCode.TOKEN_EXPIRED && protocolException.code != ErrorCode.TOKEN_INVALID) || pendingOperation.attempt > 0) {
            chatClient.completeCallbacks(pendingOperation.generation, ChatClient.callbacksOf(pendingOperation.callback), protocolException);
        }
    }

    /**
     * Processes a state reply in up to three steps under the lock. It resolves the reply into the
     * home snapshot, then either removes a deleted conversation (type 6) or updates an existing
     * stored record (other types). userId is filled from the active session only when a step
     * changes something, and it gates the persisting calls made after the lock.
     */
    public final void handleFetchResult(ReadStateChange fetchResult) {
        ChatClient chatClient = owner;
        PendingOperation pendingOperation = request;
        ArrayList waiters = new ArrayList<>();
        List friendSessions = new ArrayList<>();
        List groupSessions = new ArrayList<>();
        boolean resyncNeeded;
        ProtocolException error;
        String userId;
        HomeSnapshot derived;
        String removedId;
        ConversationSnapshot3 record;
        synchronized (chatClient.lock) {
            HomeSnapshot home = chatClient.homeCache.snapshot();
            SessionTask session = chatClient.activeSession;
            if (chatClient.generation != pendingOperation.generation || chatClient.state != 6 || session == null || home == null
                    || !(((User) session.target).userId).equals(((User) pendingOperation.session.target).userId)) {
                return;
            }
            String requestId = fetchResult.requestId;
            resyncNeeded = false;
            error = null;
            userId = null;
            derived = null;
            // The reply is resolved into the home snapshot only when it has no request id, or its
            // id is in neither pendingRequests nor pendingAcks. Otherwise derived stays null and
            // the home cache is left alone.
            if (requestId == null || (!chatClient.pendingRequests.containsKey(requestId) && !chatClient.pendingAcks.containsKey(requestId))) {
                try {
                    ForwardResult result = new RealtimeUpdate(2, fetchResult.event, fetchResult.conversation, null, null, null, null).resolve(home);
                    derived = result.state;
                    resyncNeeded = result.changed;
                    if (requestId != null) {
                        chatClient.completeRequest(requestId);
                        chatClient.completeAck(requestId);
                    }
                    chatClient.homeCache.update(derived);
                    userId = ((User) chatClient.activeSession.target).userId;
                    // Waiters are collected here against the new snapshot but run only after the
                    // lock is released; a changed result also sets resyncNeeded for the end.
                    waiters = chatClient.collectWaiters(derived, false);
                } catch (ProtocolException e) {
                    error = e;
                }
            }
            if (error == null && fetchResult.type == 6) {
                chatClient.store.remove(pendingOperation.conversationId);
                removedId = pendingOperation.conversationId;
                if (userId == null) {
                    userId = ((User) chatClient.activeSession.target).userId;
                }
            } else {
                removedId = null;
            }
            record = null;
            if (error == null && fetchResult.type != 6) {
                try {
                    Conversation conversation = fetchResult.conversation;
                    LinkedHashMap conversations = (LinkedHashMap) chatClient.store.conversations;
                    ConversationSnapshot3 existing = (ConversationSnapshot3) conversations.get(conversation.conversationId);
                    // Only conversations already in the store are updated; a reply for an unknown
                    // conversation leaves record null and stores nothing.
                    if (existing != null) {
                        record = existing.apply(conversation);
                        // The map entry is replaced only when apply returns a different instance;
                        // the same instance leaves the store untouched.
                        if (record != existing) {
                            conversations.put(record.conversationId, record);
                        }
                    }
                    if (record != null && userId == null) {
                        userId = ((User) chatClient.activeSession.target).userId;
                    }
                } catch (ProtocolException e) {
                    error = e;
                    record = null;
                }
            }
            if (error == null) {
                // Profile session keys are copied so they can be iterated after the lock is
                // released.
                friendSessions = new ArrayList<>(chatClient.friendSessions.keySet());
                groupSessions = new ArrayList<>(chatClient.groupSessions.keySet());
            }
        }
        // A failure in either resolving step completes the callback with that error and skips
        // every notification.
        if (error != null) {
            chatClient.completeCallbacks(pendingOperation.generation, ChatClient.callbacksOf(pendingOperation.callback), error);
            return;
        }
        int type = fetchResult.type;
        // Type 1 reports an update with the reply payload and type 6 reports a deletion; other
        // types make no notifier call.
        if (type == 1) {
            chatClient.notifier.conversationUpdated(chatClient.clientId, ((User) pendingOperation.session.target).userId, pendingOperation.conversationId, fetchResult.payload);
        } else if (type == 6) {
            chatClient.notifier.conversationDeleted(chatClient.clientId, ((User) pendingOperation.session.target).userId, pendingOperation.conversationId);
        }
        if (derived != null && userId != null) {
            chatClient.persistHome(pendingOperation.generation, userId, derived);
            chatClient.notifyHomeChanged();
        }
        if (removedId != null && userId != null) {
            Conversation conversation = fetchResult.conversation;
            chatClient.refreshPeer(conversation.targetId, conversation.type);
            chatClient.conversationCache.remove(pendingOperation.generation, chatClient.clientId, userId, removedId);
        }
        if (record != null && userId != null) {
            chatClient.conversationCache.store(pendingOperation.generation, chatClient.clientId, userId, record);
            chatClient.publishConversation(pendingOperation.generation, record, null);
        }
        Conversation conversation = fetchResult.conversation;
        for (FriendProfileSession friendProfileSession : (List<FriendProfileSession>) friendSessions) {
            friendProfileSession.onConversationChanged(conversation);
        }
        for (GroupProfileSession groupProfileSession : (List<GroupProfileSession>) groupSessions) {
            groupProfileSession.applyMetadataUpdate(conversation);
        }
        // Order after the lock: notifier, home persistence, peer refresh and cache removal, record
        // caching and publishing, profile sessions, waiters, the callback with null, then a full
        // sync if needed.
        chatClient.runCallbacks(waiters);
        chatClient.completeCallbacks(pendingOperation.generation, ChatClient.callbacksOf(pendingOperation.callback), null);
        if (resyncNeeded) {
            chatClient.requestFullSync();
        }
    }

    /** The reply of the queued conversation-state request arrived (HomeSnapshotStore 22). */
    @Override
    public final void onState(ReadStateChange change) {
        handleFetchResult(change);
    }
}

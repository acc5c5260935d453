/*
 * Keeps in-flight conversation work under one lock, in one of two modes fixed by the constructor.
 * In mode 0, subscribe shares one PendingRequest per cache key among its waiters and runs the load
 * on the executor, while startRequest and enqueueTimeline stamp each key with a rising sequence
 * number so that isPendingCurrent and clearPendingKey can tell a stale task from the latest. In
 * mode 1, replaceRequest keeps one KeyedQueue per conversation id, made of a running entry and a
 * waiting deque. scheduleRefresh delays the running entry by the minimum interval,
 * startConversation sends it, and failConversation tears down the whole queue. setGeneration moves
 * either mode forward and drops what was pending.
 */
package app.chat2;

import app.dispatch.TaskDispatcher;
import app.image.MultiTypeHandler;
import app.media.codec.CallbackHolder;
import app.media.codec.DeferredAction;
import app.session.SessionTask;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import app.auth.User;
import app.settings.ConversationSettingUpdate;

/**
 * Works in one of two modes. Mode 0 serves keyed snapshot requests on an executor;
 * mode 1 queues conversation-state requests per conversation on a delayed scheduler.
 */
public final class ConversationStore {
    /**
     * Mode 0 holds a ConversationSyncClient and mode 1 a ChatRequestBuilder; startConversation
     * casts it to the latter.
     */
    public final Object client;
    /**
     * An ExecutorService in mode 0 and a DelayedTaskScheduler in mode 1; each method casts it to
     * the type of its own mode.
     */
    public final Object executor;
    /** Mode 0: latest sequence number per key. Mode 1: the freshness clock. */
    public final Object pendingGenerations;
    /**
     * 0 or 1, set once by the constructor; only setGeneration branches on it.
     */
    public final int mode;
    /**
     * Guards conversations, pendingGenerations, epoch, generation and the waiter flags; listener
     * callbacks and executor submissions are made after it is released.
     */
    public final Object lock = new Object();
    /**
     * Mode 0 maps a CacheKey to its PendingRequest; mode 1 maps a conversation id to its
     * KeyedQueue.
     */
    public final LinkedHashMap conversations = new LinkedHashMap<>();
    /** Mode 0: current session generation. Mode 1: minimum refresh interval in milliseconds. */
    public long epoch;
    /** Mode 0: sequence counter for queued syncs. Mode 1: current request generation. */
    public long generation;

    /**
     * Builds a mode 0 store on the shared StateExecutors executor; epoch and generation start at
     * zero.
     */
    public ConversationStore(ConversationSyncClient client) {
        this.mode = 0;
        ExecutorService executor = StateExecutors.EXECUTOR;
        this.pendingGenerations = new LinkedHashMap<>();
        this.client = client;
        this.executor = Objects.requireNonNull(executor, "executor");
    }

    /**
     * Builds a mode 1 store on the shared scheduler with a 1000 ms minimum refresh interval held
     * in epoch; generation starts at zero, so requests of generation 0 are accepted from the first
     * call.
     */
    public ConversationStore(ChatRequestBuilder client) {
        this.mode = 1;
        DelayedTaskScheduler scheduler = TaskExecutors.SCHEDULER;
        MultiTypeHandler freshnessClock = new MultiTypeHandler(18);
        this.client = client;
        this.epoch = 1000L;
        this.executor = Objects.requireNonNull(scheduler, "scheduler");
        this.pendingGenerations = freshnessClock;
    }

    /**
     * Drops any pending request for the key, notifies its waiters without a
     * snapshot and queues a fresh sync under a new sequence number.
     */
    public void startRequest(long epoch, String serverUrl, String userId, String conversationId) {
        CacheKey key;
        // The key combines the owner identity with the normalized conversation id; if validation
        // of the server URL, user id or conversation id throws, the call returns silently.
        try {
            UserIdentity owner = UserIdentity.create(serverUrl, userId);
            key = new CacheKey(
                    owner, MessageQuery.forConversation(conversationId).conversationId);
        } catch (ProtocolException ignored) {
            return;
        } catch (IllegalArgumentException ignored) {
            return;
        }
        PendingRequest removed;
        long sequence;
        synchronized (this.lock) {
            // A call stamped with a session epoch other than the store's is ignored, so work begun
            // before resetEpoch cannot touch the new session.
            if (this.epoch != epoch) {
                return;
            }
            removed = (PendingRequest) this.conversations.remove(key);
            // Bumping generation and recording it for the key makes any earlier queued sync for
            // that key stale: if the key held 4 and this call gets 5, a task carrying 4 then fails
            // isPendingCurrent.
            sequence = this.generation + 1L;
            this.generation = sequence;
            ((LinkedHashMap) this.pendingGenerations).put(key, sequence);
        }
        // Waiters of the dropped request receive a null snapshot only after the lock is released,
        // so listener code never runs while it is held.
        if (removed != null) {
            notifyWaiters(removed, null);
        }
        try {
            ((ExecutorService) this.executor).execute(
                    new DispatchTask2(this, epoch, sequence, key, 0));
        } catch (RejectedExecutionException ignored) {
            // A refused task removes the key's sequence entry, but only while the entry still
            // holds this sequence, so the entry of a newer call survives.
            clearPendingKey(epoch, sequence, key);
        }
    }

    /**
     * Queues a conversation-state request. A compatible request of the same
     * generation that is already queued takes the callback instead, while a
     * conflicting one fails the callback.
     */
    public void replaceRequest(
            long epoch,
            String serverUrl,
            SessionTask authInfo,
            String conversationId,
            ConversationSettingUpdate state,
            ConversationLoadTask callback) {
        // All validation throws before the lock is taken, so nothing is queued for bad input; a
        // conversation id must be 1 to 512 characters long.
        Objects.requireNonNull(serverUrl, "serverUrl");
        Objects.requireNonNull(authInfo, "authInfo");
        Objects.requireNonNull(conversationId, "conversationId");
        if (epoch < 0L) {
            throw new IllegalArgumentException("generation cannot be negative");
        }
        if (conversationId.isEmpty() || conversationId.length() > 512) {
            throw new IllegalArgumentException("conversationId is invalid");
        }
        ArrayList<RequestEntry> canceled = new ArrayList<RequestEntry>();
        ProtocolException invalidGeneration = null;
        RequestEntry start = null;
        synchronized (this.lock) {
            // Here epoch is a request generation; a call from an older one returns without
            // queueing anything or calling its callback.
            if (epoch < this.generation) {
                return;
            }
            // A newer generation collects every running and queued request of every conversation,
            // to be cancelled once the lock is released, and empties the map.
            if (epoch > this.generation) {
                this.generation = epoch;
                drainCallbacks(canceled);
                this.conversations.clear();
            }
            KeyedQueue queue = (KeyedQueue) this.conversations.get(conversationId);
            if (queue == null) {
                queue = new KeyedQueue();
                this.conversations.put(conversationId, queue);
            }
            // Only the last entry of the conversation can absorb the call: the newest waiting one,
            // or the running one when nothing waits; RequestEntry.canReuse decides whether its
            // state fits.
            RequestEntry target = queue.waiting.isEmpty()
                    ? queue.current
                    : (RequestEntry) queue.waiting.peekLast();
            if (target != null && !RequestEntry.canReuse(target, state)) {
                target = null;
            }
            if (target != null) {
                SessionTask existing = target.authInfo;
                // A reusable target must match generation, server, session argument and user id; a
                // mismatch fails only this caller's callback, after the lock is released.
                if (!(target.epoch == epoch
                        && target.ownerServer.equals(serverUrl)
                        && ((String) existing.argument).equals((String) authInfo.argument)
                        && ((String) ((User) existing.target).userId)
                                .equals((String) ((User) authInfo.target).userId))) {
                    invalidGeneration = new ProtocolException(
                            ErrorCode.INTERNAL_ERROR,
                            "Conflicting state request in the same generation",
                            null,
                            0);
                } else {
                    // A not yet started request takes the newer setting value:
                    // longer wins, equal lengths compare lexically.
                    if (target.state.hasValue() && !target.forceRefresh) {
                        String incomingValue = (String) state.readSeq;
                        Objects.requireNonNull(incomingValue);
                        String currentValue = (String) target.state.readSeq;
                        Objects.requireNonNull(currentValue);
                        // Example: incoming "10" beats current "9" on length, and "12" beats "11"
                        // on lexical order; a tie keeps the current state.
                        int lengthComparison =
                                Integer.compare(incomingValue.length(), currentValue.length());
                        int toggleVersionComparison = lengthComparison != 0
                                ? lengthComparison
                                : incomingValue.compareTo(currentValue);
                        if (toggleVersionComparison > 0) {
                            target.state = state;
                        }
                    }
                    // A callback is attached at most once per entry, so repeating a call with the
                    // same callback does not notify it twice.
                    if (!target.callbacks.contains(callback)) {
                        target.callbacks.add(callback);
                    }
                }
            } else {
                RequestEntry created = new RequestEntry(
                        epoch, serverUrl, authInfo, conversationId, state, callback);
                // With no running entry, the new one becomes current and is scheduled after the
                // lock is released; otherwise it is appended behind the waiting ones.
                if (queue.current == null) {
                    queue.current = created;
                    start = created;
                } else {
                    queue.waiting.addLast(created);
                }
            }
        }
        // Entries drained by a generation change are cancelled first, even when this call then
        // fails its own callback.
        for (RequestEntry request : canceled) {
            RequestEntry.cancel(request);
        }
        if (invalidGeneration != null) {
            try {
                callback.retryOnTokenError(invalidGeneration);
            } catch (RuntimeException ignored) {
            }
            return;
        }
        if (start != null) {
            scheduleRefresh(start);
        }
    }

    /**
     * Registers a listener for the key's snapshot; the first listener of a key
     * starts the load.
     */
    public Cancellable subscribe(
            long epoch,
            String serverUrl,
            String userId,
            String conversationId,
            StateListener listener) {
        CacheKey key;
        // An invalid key answers the listener at once with a null snapshot and returns a handle
        // that does nothing.
        try {
            UserIdentity owner = UserIdentity.create(serverUrl, userId);
            key = new CacheKey(
                    owner, MessageQuery.forConversation(conversationId).conversationId);
        } catch (ProtocolException ignored) {
            StateListener closed = listener;
            closed.onSnapshot(null);
            return NoOpCancellable.INSTANCE;
        } catch (IllegalArgumentException ignored) {
            StateListener closed = listener;
            closed.onSnapshot(null);
            return NoOpCancellable.INSTANCE;
        }
        Waiter waiter = new Waiter(listener);
        PendingRequest request;
        boolean created = false;
        synchronized (this.lock) {
            // A stale session epoch returns a no-op handle without calling the listener, unlike an
            // invalid key.
            if (this.epoch != epoch) {
                return NoOpCancellable.INSTANCE;
            }
            request = (PendingRequest) this.conversations.get(key);
            // Subscribers of one key share one PendingRequest, and only the caller that created it
            // submits the load, so each pending key is loaded once.
            if (request == null) {
                request = new PendingRequest(epoch, key);
                this.conversations.put(key, request);
                created = true;
            }
            request.waiters.add(waiter);
        }
        if (created) {
            try {
                ((ExecutorService) this.executor).execute(new TaskDispatcher(this, 23, request));
            } catch (RejectedExecutionException ignored) {
                PendingRequest failed = request;
                // If the executor refuses the load, the request is removed and every waiter
                // attached so far receives a null snapshot.
                removeAndNotify(failed, null);
            }
        }
        PendingRequest cancelTarget = request;
        return new CancelTask(this, cancelTarget, waiter, 0);
    }

    /** Queues a sync of the given timeline under a new sequence number. */
    public void enqueueTimeline(
            long epoch,
            String serverUrl,
            String userId,
            ConversationSnapshot3 snapshot) {
        Objects.requireNonNull(snapshot, "timeline");
        // Snapshots marked excluded are dropped before any key is built.
        if (snapshot.excluded) {
            return;
        }
        CacheKey key;
        try {
            String conversation;
            conversation = snapshot.conversationId;
            UserIdentity userId2 = UserIdentity.create(serverUrl, userId);
            MessageQuery query = MessageQuery.forConversation(conversation);
            key = new CacheKey(userId2, query.conversationId);
        } catch (ProtocolException ignored) {
            return;
        } catch (IllegalArgumentException ignored) {
            return;
        }
        long generation;
        synchronized (this.lock) {
            if (this.epoch != epoch) {
                return;
            }
            // The sequence counter is shared with startRequest, so whichever of the two ran last
            // for a key holds the key's current sequence.
            generation = this.generation + 1L;
            this.generation = generation;
            ((LinkedHashMap) this.pendingGenerations).put(key, generation);
        }
        try {
            ((ExecutorService) this.executor).execute(
                    new SyncTask(this, epoch, generation, key, snapshot, 3));
        } catch (RejectedExecutionException ignored) {
            clearPendingKey(epoch, generation, key);
        }
    }

    /**
     * Starts the request now, or once the minimum interval since the last
     * refresh of its conversation has passed.
     */
    public void scheduleRefresh(RequestEntry request) {
        ProtocolException freshnessError = null;
        long delay = 0L;
        synchronized (this.lock) {
            KeyedQueue queue = (KeyedQueue) this.conversations.get(request.conversationId);
            // The request must still be the running entry of its conversation and not cancelled;
            // otherwise this call does nothing.
            if (queue == null || queue.current != request || request.cancelled.get()) {
                return;
            }
            try {
                // There is no wait when the state has no value, when the conversation has no
                // recorded refresh (lastSeq still Long.MIN_VALUE), or when the interval in epoch
                // is zero.
                if (!request.state.hasValue()
                        || queue.lastSeq == Long.MIN_VALUE
                        || this.epoch == 0L) {
                    delay = 0L;
                } else {
                    long now = System.currentTimeMillis();
                    // The wait is the interval minus the time elapsed: with 1000 ms and a refresh
                    // 300 ms ago, delay is 700; a clock that moved backwards counts as zero
                    // elapsed, giving the full interval.
                    long elapsed = now >= queue.lastSeq ? now - queue.lastSeq : 0L;
                    delay = elapsed >= this.epoch ? 0L : this.epoch - elapsed;
                }
            } catch (Throwable cause) {
                // A failing clock read fails the whole conversation rather than starting the
                // request without its wait.
                freshnessError = new ProtocolException(
                        ErrorCode.INTERNAL_ERROR,
                        "Unable to read conversation-state clock",
                        cause,
                        0);
                delay = 0L;
            }
        }
        if (freshnessError != null) {
            failConversation(request, freshnessError);
            return;
        }
        if (delay <= 0L) {
            startConversation(request);
            return;
        }
        Cancellable timer;
        try {
            timer = ((DelayedTaskScheduler) this.executor).schedule(
                    new TaskDispatcher(this, 24, request), delay);
        } catch (Throwable cause) {
            failConversation(request, new ProtocolException(
                    ErrorCode.INTERNAL_ERROR,
                    "Unable to schedule conversation state",
                    cause,
                    0));
            return;
        }
        // The timer is created outside the lock and then rechecked: if the request stopped being
        // current or was cancelled in the meantime, the timer is cancelled instead of stored.
        boolean scheduled = false;
        synchronized (this.lock) {
            KeyedQueue queue = (KeyedQueue) this.conversations.get(request.conversationId);
            if (queue != null && queue.current == request && !request.cancelled.get()) {
                request.timer = timer;
                scheduled = true;
            }
        }
        if (!scheduled) {
            timer.cancel();
        }
    }

    /** Sends the conversation-state request to the server. */
    public void startConversation(RequestEntry request) {
        ProtocolException invalidClock = null;
        synchronized (this.lock) {
            KeyedQueue queue = (KeyedQueue) this.conversations.get(request.conversationId);
            if (queue == null || queue.current != request || request.cancelled.get()) {
                return;
            }
            // Clearing the timer and setting forceRefresh marks the entry as started, so
            // replaceRequest no longer swaps its state for a newer value.
            request.timer = null;
            request.forceRefresh = true;
            // The refresh time is recorded only for states with a value, matching the check
            // scheduleRefresh uses to decide whether to wait.
            if (request.state.hasValue()) {
                try {
                    queue.lastSeq = System.currentTimeMillis();
                } catch (Throwable cause) {
                    invalidClock = new ProtocolException(
                            ErrorCode.INTERNAL_ERROR,
                            "Unable to read conversation-state clock",
                            cause,
                            0);
                }
            }
        }
        if (invalidClock != null) {
            failConversation(request, invalidClock);
            return;
        }
        CancellableRequest pending;
        try {
            // The client is called outside the lock with a CallbackHolder bound to this request;
            // if the call throws, the conversation is failed.
            pending = ((ChatRequestBuilder) this.client).updateConversationState(
                    request.ownerServer,
                    request.authInfo,
                    request.conversationId,
                    request.state,
                    new CallbackHolder(this, request, 29, false));
        } catch (Throwable cause) {
            failConversation(request, new ProtocolException(
                    ErrorCode.INTERNAL_ERROR,
                    "Unable to start conversation state",
                    cause,
                    0));
            return;
        }
        // A request cancelled while the client call was being made gets its call cancelled here,
        // because the call was never stored where cancellation could reach it.
        synchronized (this.lock) {
            if (!request.cancelled.get()) {
                request.activeCall = pending;
                return;
            }
        }
        pending.cancel();
    }

    /**
     * Fails the running request and every request queued behind it for the
     * same conversation with the given error.
     */
    public void failConversation(RequestEntry request, ProtocolException error) {
        // The compareAndSet lets only the first failure of a request proceed; a request already
        // marked cancelled returns at once.
        if (!request.cancelled.compareAndSet(false, true)) {
            return;
        }
        ArrayList<ConversationLoadTask> callbacks = new ArrayList<ConversationLoadTask>();
        synchronized (this.lock) {
            KeyedQueue queue = (KeyedQueue) this.conversations.get(request.conversationId);
            // A request that is no longer current stays marked cancelled but notifies no one.
            if (queue == null || queue.current != request) {
                return;
            }
            // Callbacks of the running entry and of every waiting entry are gathered and cleared
            // under the lock, then the queue is removed, so the next replaceRequest for this
            // conversation starts a new queue.
            callbacks.addAll(request.callbacks);
            request.callbacks.clear();
            request.activeCall = null;
            for (RequestEntry waiting : (ArrayDeque<RequestEntry>) queue.waiting) {
                callbacks.addAll(waiting.callbacks);
                waiting.callbacks.clear();
                RequestEntry.cancel(waiting);
            }
            queue.waiting.clear();
            this.conversations.remove(request.conversationId);
        }
        // Each callback hears the error once, and an exception from one does not stop the others.
        for (ConversationLoadTask callback : callbacks) {
            try {
                callback.retryOnTokenError(error);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** Removes the request if it is still the current one and notifies its waiters. */
    public void removeAndNotify(PendingRequest request, ConversationSnapshot3 state) {
        synchronized (this.lock) {
            // Checking both the epoch and the identity of the mapped request keeps a late
            // completion from removing a successor stored under the same key.
            if (this.epoch != request.epoch || this.conversations.get(request.key) != request) {
                return;
            }
            this.conversations.remove(request.key);
        }
        notifyWaiters(request, state);
    }

    /** Delivers the snapshot once to each waiter that is neither cancelled nor served. */
    public void notifyWaiters(PendingRequest request, ConversationSnapshot3 state) {
        // Iterates over a copy of the waiters; the delivered flag is set under the lock, so a
        // waiter hears at most once even when two notifications overlap.
        ArrayList<Waiter> callbacks = new ArrayList<Waiter>(request.waiters);
        for (Waiter waiter : callbacks) {
            synchronized (this.lock) {
                if (waiter.cancelled || waiter.delivered) {
                    continue;
                }
                waiter.delivered = true;
            }
            try {
                waiter.listener.onSnapshot(state);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Mode 0 moves to a newer session generation; mode 1 cancels every queued
     * request once the request generation advances.
     */
    public final void setGeneration(long generation) {
        switch (this.mode) {
            case 0:
                // Mode 0 takes the value as a new session epoch.
                resetEpoch(generation);
                return;
            default:
                {
                    // Mode 1 ignores an equal or older generation; a newer one drains and clears
                    // every conversation as replaceRequest does, cancelling the entries after the
                    // lock is released.
                    if (generation < 0L) {
                        throw new IllegalArgumentException("generation cannot be negative");
                    }
                    ArrayList<RequestEntry> canceled = new ArrayList<RequestEntry>();
                    synchronized (this.lock) {
                        if (generation <= this.generation) {
                            return;
                        }
                        this.generation = generation;
                        drainCallbacks(canceled);
                        this.conversations.clear();
                    }
                    for (RequestEntry request : canceled) {
                        RequestEntry.cancel(request);
                    }
                    return;
                }
        }
    }

    /**
     * Accepts only a strictly newer epoch; it forgets every pending request and sequence entry
     * without notifying waiters itself, then submits a DeferredAction and ignores a refusal.
     */
    private void resetEpoch(long epoch) {
        synchronized (this.lock) {
            if (epoch <= this.epoch) {
                return;
            }
            this.epoch = epoch;
            this.conversations.clear();
            ((LinkedHashMap) this.pendingGenerations).clear();
        }
        try {
            ((ExecutorService) this.executor).execute(new DeferredAction(24, this));
        } catch (RejectedExecutionException ignored) {
        }
    }

    /** Collects the running and queued requests of every conversation. */
    public void drainCallbacks(ArrayList<RequestEntry> canceled) {
        // Reads conversations, so callers hold the lock; it only collects entries, and the caller
        // cancels them after releasing the lock.
        for (KeyedQueue queue : (Collection<KeyedQueue>) this.conversations.values()) {
            if (queue.current != null) {
                canceled.add(queue.current);
            }
            canceled.addAll(queue.waiting);
        }
    }

    /**
     * True only while the session epoch is unchanged and the key still records this sequence
     * number, which lets the holder of a number detect that a newer startRequest or
     * enqueueTimeline has superseded it.
     */
    public boolean isPendingCurrent(
            long epoch,
            long generation,
            CacheKey key) {
        synchronized (this.lock) {
            Long expected = (Long) ((LinkedHashMap) this.pendingGenerations).get(key);
            return this.epoch == epoch
                    && expected != null
                    && expected.longValue() == generation;
        }
    }

    /**
     * Removes the key's entry only while it still records this epoch and sequence, so an older
     * task never erases the mark of a newer one.
     */
    public void clearPendingKey(
            long epoch,
            long generation,
            CacheKey key) {
        synchronized (this.lock) {
            Long expected = (Long) ((LinkedHashMap) this.pendingGenerations).get(key);
            if (this.epoch == epoch
                    && expected != null
                    && expected.longValue() == generation) {
                ((LinkedHashMap) this.pendingGenerations).remove(key);
            }
        }
    }

    /** The delay before a queued conversation-state request ran out (TaskDispatcher 24): it starts now. */
    public void enqueue(RequestEntry request) {
        startConversation(request);
    }

    /** A cached timeline read for a subscribe ended (TaskDispatcher 23): its waiters hear snapshot (null when none). */
    public void complete(PendingRequest request, ConversationSnapshot3 snapshot) {
        removeAndNotify(request, snapshot);
    }
}

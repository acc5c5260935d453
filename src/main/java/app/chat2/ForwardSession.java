/*
 * Holds the state of one message-forwarding page: the candidate target conversations, which
 * exclude the source, the ids the user removed, and the listeners and subscriptions that receive
 * updates on the main thread. Every target change raises a version and posts the new list to each
 * listener. forward sends a batch of 1 to 9 targets through the owner, and recordOutcome collects
 * one result per target before reporting the whole batch once. Mutable state is guarded by lock,
 * and all callbacks are posted outside it. terminate shuts the session down once: it clears the
 * state, closes the transport and reports the reason to any in-flight batch.
 */
package app.chat2;

import app.chat2.Validators.TextValidator;
import codec.PairHolder;
import app.dispatch.DispatchTask;
import app.session.ForwardBatch;
import app.session.SessionTask;
import app.ui.FragmentHolder;
import app.ui.MemberListUpdater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ForwardSession extends Object implements AutoCloseable {

    public final ChatClient owner;

    public final MainThreadExecutor dispatcher;

    public final long forwardId;

    public final String sourceConversationId;

    public final String messageId;

    public final Message2 options;

    public final Conversation conversation;

    public final String ownUserId;

    public final SearchSession transport;

    public final Object lock;

    public final ResultHandler closeAction;

    public final LinkedHashMap subscriptions;

    public final LinkedHashMap listeners;

    /**
     * Replaced as a whole rather than mutated, so a list already handed to listeners keeps the
     * contents it had when it was sent.
     */
    public List targets;

    /**
     * Ids the user removed. removeTarget adds to it, updateTargets drops an id once it reappears
     * in the home list, and terminate clears it.
     */
    public final LinkedHashSet excludedIds;

    public ConversationSnapshot2 activeRequest;

    /**
     * Raised by invalidate, restart and terminate whenever the active request is dropped.
     */
    public long generation;

    public long subscriptionSeq;

    /**
     * Version of the targets and exclusions posted to listeners, raised by every target change and
     * by terminate.
     */
    public long sequence;

    public long listenerSeq;

    /**
     * The single in-flight forward submission, or null. forward refuses to start another while it
     * is set.
     */
    public ForwardBatch activeBatch;

    public boolean open;

    public ForwardSession(final ChatClient owner, final MainThreadExecutor callbackDispatcher,
            final long forwardId, final String sourceConversationId, final String messageId,
            final Message2 options, final Conversation sourceConversation,
            final String currentUserId, final String ownUserId,
            final ArrayList targets, final SearchSession transport) {
        this.lock = new Object();
        this.subscriptions = new LinkedHashMap();
        this.listeners = new LinkedHashMap();
        this.excludedIds = new LinkedHashSet();
        this.closeAction = new ResultHandler(0, this);
        this.open = true;
        this.owner = Objects.requireNonNull(owner, "owner");
        this.dispatcher = Objects.requireNonNull(callbackDispatcher, "callbackDispatcher");
        this.forwardId = forwardId;
        this.sourceConversationId = sourceConversationId;
        this.messageId = messageId;
        this.options = options;
        this.conversation = sourceConversation;
        // currentUserId must be non-null but is not kept.
        Objects.requireNonNull(currentUserId, "currentUserId");
        this.ownUserId = ownUserId;
        this.targets = Helpers.unmodifiableCopy(targets);
        this.transport = transport;
    }

    /**
     * Orders both lists by the batch's submission order and matches through ForwardTarget.equals.
     * Targets with no outcome are dropped. Example: targets A, B and C, with C succeeded and A
     * failed, gives ([C], [A's error]).
     */
    public static ListPair partition(final ForwardBatch batch) {
        ArrayList succeeded = new ArrayList(((ArrayList) batch.succeeded).size());
        ArrayList failed = new ArrayList(((ArrayList) batch.failures).size());

        for (final ForwardTarget target : (List<ForwardTarget>) batch.targets) {
            if (((ArrayList) batch.succeeded).contains(target)) {
                succeeded.add(target);
                continue;
            }

            for (final TargetError failure : (ArrayList<TargetError>) batch.failures) {
                if (failure.target.equals(target)) {
                    failed.add(failure);
                    break;
                }
            }
        }

        return new ListPair(succeeded, failed);
    }

    public final void addListener(final MemberListUpdater listener) {
        Objects.requireNonNull(listener, "listener");
        long id;
        long version;
        List currentTargets;
        List excludedTargetIds;

        synchronized (this.lock) {
            // Closed sessions and listeners already registered are ignored. The id comes from a
            // counter that only increases.
            if (!this.open || this.listeners.containsKey(listener)) {
                return;
            }

            id = this.listenerSeq + 1L;
            this.listenerSeq = id;
            this.listeners.put(listener, id);
            // The new listener alone receives the current version, unbumped, since the targets
            // themselves did not change.
            version = this.sequence;
            currentTargets = this.targets;
            excludedTargetIds = Collections.unmodifiableList(new ArrayList<>(this.excludedIds));
        }

        PendingDispatch dispatch = new PendingDispatch(this, listener, id, version, currentTargets, excludedTargetIds);
        this.dispatcher.runOnMainThread(dispatch);
    }

    public final void updateTargets(final HomeSnapshot state) {
        final ArrayList forwardTargets = new ArrayList();
        // A null state yields an empty target list. The source conversation is always left out.
        if (state != null) {
            for (Conversation conversation : (List<Conversation>) state.conversations) {
                if (!this.sourceConversationId.equals(conversation.conversationId)) {
                    forwardTargets.add(ForwardTarget.fromConversation(conversation));
                }
            }
        }

        List copiedTargets = Helpers.unmodifiableCopy(forwardTargets);
        long version;
        List excludedTargetIds;

        synchronized (this.lock) {
            if (!this.open) {
                return;
            }

            boolean changed = !this.targets.equals(copiedTargets);

            for (ForwardTarget target : (List<ForwardTarget>) copiedTargets) {
                // A returning conversation is removed from the exclusions, and that counts as a
                // change even when the list itself is equal.
                changed |= this.excludedIds.remove(target.conversationId);
            }

            if (!changed) {
                return;
            }

            this.targets = copiedTargets;
            version = this.sequence + 1L;
            this.sequence = version;
            excludedTargetIds = Collections.unmodifiableList(new ArrayList<>(this.excludedIds));
        }

        this.notifyListeners(version, copiedTargets, excludedTargetIds);
    }

    /**
     * Drops the current request, raises the generation, and then resets the transport outside the
     * lock.
     */
    public final void invalidate() {
        synchronized (this.lock) {
            this.activeRequest = null;
            this.generation = this.generation + 1L;
        }

        this.transport.resetSession();
    }

    @Override
    public final void close() {
        synchronized (this.owner.lock) {
            // Only the call that actually removes this session from the owner goes on to
            // terminate, so repeated closes do nothing.
            if (this.owner.forwardSessions.remove(this) == null) {
                return;
            }
        }

        this.terminate(
                new ProtocolException(ErrorCode.CANCELLED, "The forwarding page closed")
        );
    }

    public final void recordOutcome(final ForwardBatch batch,
                       final ForwardTarget target,
                       final ProtocolException error,
                       final boolean retryable) {
        ListPair block = null;
        synchronized (this.lock) {
            // Ignored when the session is closed, the batch is no longer the active one, or this
            // target already has an outcome, so the first result per target wins.
            if (!this.open || this.activeBatch != batch || !((HashSet) batch.completedIds).add(target.conversationId)) {
                return;
            }

            if (error == null) {
                ((ArrayList) batch.succeeded).add(target);
            } else {
                ((ArrayList) batch.failures).add(new TargetError(target, retryable, error));
            }

            int completed = ((HashSet) batch.completedIds).size();
            int total = ((List) batch.targets).size();
            // Example: with 3 targets, the third distinct outcome makes completed equal 3, which
            // clears activeBatch and reports the split lists once on the main thread.
            if (completed == total) {
                this.activeBatch = null;
                block = ForwardSession.partition(batch);
            }
        }

        if (block != null) {
            final DispatchTask task = new DispatchTask(this, batch, block, 12);
            this.dispatcher.runOnMainThread(task);
        }
    }

    public final void forward(final ArrayList selectedTargets,
                              final String note,
                              final ForwardCallback callback) throws ProtocolException {
        // Rejects empty lists and lists of more than 9 targets, the source conversation, and
        // duplicate ids, all before any state is touched.
        if (!selectedTargets.isEmpty() && selectedTargets.size() <= 9) {
            HashSet seenConversationIds = new HashSet();
            ArrayList preparedTargets = new ArrayList(selectedTargets.size());

            for (ForwardTarget target : (ArrayList<ForwardTarget>) selectedTargets) {
                Objects.requireNonNull(target, "target");
                if (this.sourceConversationId.equals(target.conversationId)) {
                    throw new ProtocolException(
                            ErrorCode.INVALID_ARGUMENT,
                            "A message cannot be forwarded to its source conversation"
                    );
                }

                if (!seenConversationIds.add(target.conversationId)) {
                    throw new ProtocolException(
                            ErrorCode.INVALID_ARGUMENT,
                            "Forward targets must be unique"
                    );
                }

                preparedTargets.add(target);
            }

            final List targetsToSend = Collections.unmodifiableList(preparedTargets);
            String trimmedNote;
            // A note that is blank after trimming becomes null and skips validation.
            if (note != null && !note.trim().isEmpty()) {
                trimmedNote = note.trim();
            } else {
                trimmedNote = null;
            }

            if (trimmedNote != null) {
                TextValidator.validate("forward_note_check", "forward-note-check", trimmedNote, null);
            }

            // Checked before taking the lock, so a throw here leaves no batch behind.
            this.owner.checkForward(this, this.forwardId, this.sourceConversationId, this.messageId, this.options);
            ForwardBatch batch;
            synchronized (this.lock) {
                if (!this.open) {
                    throw new ProtocolException(ErrorCode.CANCELLED, "Forward session is closed");
                }

                if (this.activeBatch != null) {
                    throw new ProtocolException(
                            ErrorCode.INVALID_ARGUMENT,
                            "A forwarding submission is already running"
                    );
                }

                batch = new ForwardBatch(targetsToSend, trimmedNote, callback);
                this.activeBatch = batch;
            }

            // Each target is sent outside the lock, and its StepCallback ties the result back to
            // this batch.
            for (ForwardTarget target : (List<ForwardTarget>) targetsToSend) {
                try {
                    this.owner.forwardTo(this, this.forwardId, target, this.options,
                            new StepCallback(this, batch, target, 0));
                } catch (ProtocolException error) {
                    // A synchronous send failure is recorded as non-retryable, so the batch still
                    // reaches its full count.
                    this.recordOutcome(batch, target, error, false);
                }
            }
        } else {
            throw new ProtocolException(
                    ErrorCode.INVALID_ARGUMENT,
                    "Forwarding requires 1 to 9 targets"
            );
        }
    }

    public final ConversationSnapshot2 getActiveRequest() {
        synchronized (this.lock) {
            return this.activeRequest;
        }
    }

    public final List getTargets() {
        synchronized (this.lock) {
            return this.targets;
        }
    }

    public final void removeTarget(final String conversationId) {
        List copiedTargets;
        List excludedTargetIds;
        long version;
        synchronized (this.lock) {
            // Returns when the session is closed or the id is already excluded; otherwise the
            // target is filtered out and the sequence raised.
            if (!this.open || !this.excludedIds.add(conversationId)) {
                return;
            }

            ArrayList updatedTargets = new ArrayList(this.targets.size());

            for (ForwardTarget target : (List<ForwardTarget>) this.targets) {
                if (!conversationId.equals(target.conversationId)) {
                    updatedTargets.add(target);
                }
            }

            copiedTargets = Collections.unmodifiableList(new ArrayList(updatedTargets));
            this.targets = copiedTargets;
            excludedTargetIds = Collections.unmodifiableList(new ArrayList<>(this.excludedIds));
            version = this.sequence + 1L;
            this.sequence = version;
        }

        this.notifyListeners(version, copiedTargets, excludedTargetIds);
    }

    public final void dispatchUpdate(final long requestedGeneration,
                               final ConversationSnapshot2 snapshot) {
        ArrayList subscriptionEntries;
        synchronized (this.lock) {
            // Copies the entries under the lock so that SyncTasks are posted without holding it.
            // Each task carries its subscription's id and the requested generation.
            subscriptionEntries = new ArrayList(this.subscriptions.entrySet());
        }
        Iterator iterator = subscriptionEntries.iterator();

        while (iterator.hasNext()) {
            Map.Entry<FragmentHolder, Long> entry = (Map.Entry) iterator.next();
            SyncTask updateTask = new SyncTask(
                    this,
                    entry.getKey(),
                    entry.getValue(),
                    requestedGeneration,
                    snapshot,
                    0
            );
            this.dispatcher.runOnMainThread(updateTask);
        }
    }

    public final void notifyListeners(final long version,
                                  final List targets,
                                  final List excludedTargetIds) {
        ArrayList listenerEntries;
        synchronized (this.lock) {
            // Same copy-then-post pattern as dispatchUpdate. Listeners added or removed during the
            // posting do not affect this round.
            listenerEntries = new ArrayList(this.listeners.entrySet());
        }
        Iterator iterator = listenerEntries.iterator();

        while (iterator.hasNext()) {
            Map.Entry<MemberListUpdater, Long> entry = (Map.Entry) iterator.next();
            PendingDispatch dispatch = new PendingDispatch(
                    this,
                    entry.getKey(),
                    entry.getValue(),
                    version,
                    targets,
                    excludedTargetIds
            );
            this.dispatcher.runOnMainThread(dispatch);
        }
    }

    public final void removeListener(final MemberListUpdater listener) {
        synchronized (this.lock) {
            this.listeners.remove(listener);
        }
    }

    public final void restart(final String query, final SessionTask storeCallback)
            throws ProtocolException {
        synchronized (this.lock) {
            if (!this.open) {
                throw new ProtocolException(ErrorCode.CANCELLED, "Forward session is closed");
            }

            // Drops the previous request and raises the generation before the new search starts.
            this.activeRequest = null;
            ++this.generation;
        }

        PairHolder searchCallback = new PairHolder(this, storeCallback, 26, false);
        this.transport.search(query, searchCallback);
    }

    public final void terminate(final ProtocolException reason) {
        boolean subscriptionsEmpty;
        ForwardCallback errorCallback;
        synchronized (this.lock) {
            if (!this.open) {
                return;
            }

            // Only the first call gets past the open check. The generation and sequence are raised
            // so that work tagged with older values no longer matches.
            this.open = false;
            subscriptionsEmpty = this.subscriptions.isEmpty();
            this.subscriptions.clear();
            this.listeners.clear();
            this.excludedIds.clear();
            this.activeRequest = null;
            ++this.generation;
            ++this.sequence;
            ForwardBatch currentBatch = this.activeBatch;
            if (currentBatch != null) {
                errorCallback = (ForwardCallback) currentBatch.callback;
            } else {
                errorCallback = null;
            }

            this.activeBatch = null;
        }

        // closeAction is unregistered from the transport only when subscriptions existed.
        if (!subscriptionsEmpty) {
            this.transport.removeListener(this.closeAction);
        }

        this.transport.close();
        // An in-flight batch never completes after termination; its callback receives the reason
        // instead.
        if (errorCallback != null) {
            final ListenerTask task = new ListenerTask(0, reason, errorCallback);
            this.dispatcher.runOnMainThread(task);
        }

    }
}

package app.chat2;

import android.net.Uri;

import app.auth.DispatchTask;
import app.compat.CompatHelper;
import app.media.codec.SendCallback;
import app.auth.User;
import app.send.FollowUpCallback;

import app.ui.ComposerRef;
import app.ui.RemoveTaskCallback;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Holds the state of one open chat.
 *
 * <p>State changes are made under one lock. Listeners are notified only after
 * the lock has been released.</p>
 */
public final class ConversationSession implements AutoCloseable {

    public final Object lock = new Object();
    public final LinkedHashMap<ComposerRef, ListenerCursor> listeners = new LinkedHashMap<>();

    public final ChatClient session;
    public final MainThreadExecutor callbacks;
    public final long openedAt;
    public final String conversationId;
    public int scope;
    public User currentUser;
    public SearchSnapshot state;
    public ReplyRef quotedUser;
    public Cancellable latestLoad;
    public Cancellable olderLoad;
    public Cancellable newerLoad;
    public Cancellable sendLoad;
    public ReadCursor view;
    public long generation;
    public int unreadTotal;
    public String serverMaxId;
    public String serverBoundId;
    public String pendingMessageId;
    public String pendingMessageKey;
    public boolean sendInFlight;
    public boolean sessionInitialized;
    public volatile boolean stickToBottom = true;
    public String anchorMessageId;
    public long anchorOffset;
    public boolean followLatest = true;
    public String pendingAnchorId;
    public boolean awaitingLatest;
    public volatile boolean refreshing;
    public boolean deferredLoad;
    public long listenerSeq;
    public long lastEventSeq;
    public int newMessageCount;
    public String unreadAnchorId;
    public String jumpMessageId;
    public String focusMessageId;
    public String lastReadId;
    public volatile String[] pendingIds = new String[0];
    /** Composer text kept for this chat (setDraftText); its own field, apart from the jump anchor. */
    public String draftText;

    /**
     * Opening on a focused message starts away from the bottom and disables the cursor, so view
     * must be non-null then. The first state has sessionId 1.
     */
    public ConversationSession(
            ChatClient session,
            MainThreadExecutor callbacks,
            long openedAt,
            String conversationId,
            int scope,
            User currentUser,
            ReadCursor view,
            boolean pending,
            ConversationSnapshot3 source,
            String focusMessageId
    ) {
        this.session = Objects.requireNonNull(session, "owner");
        this.callbacks = Objects.requireNonNull(callbacks, "callbackDispatcher");
        this.openedAt = openedAt;
        this.conversationId = conversationId;
        this.scope = scope;
        this.currentUser = currentUser;
        this.view = view;
        this.stickToBottom = focusMessageId == null;
        this.focusMessageId = focusMessageId;
        if (focusMessageId != null) view.setEnabled(false);
        state = new SearchSnapshot(
                1L, scope, currentUser, source, false, false, false,
                true, true, pending, 0L, 0, null, null, true, 0L, null,
                0, null
        );
    }

    /** Applies the result of a latest, older or newer page load and runs any navigation queued meanwhile. */
    public static void applyLoadResult(
            ConversationSession self,
            int scope,
            boolean force,
            boolean fresh,
            ConversationSnapshot3 snapshot,
            ProtocolException error,
            boolean publish
    ) {
        boolean returnLatest = false;
        boolean loadLatest = false;
        String jumpId = null;
        ReadCursor view = null;
        ConversationSnapshot3 resolved;

        synchronized (self.lock) {
            SearchSnapshot current = self.state;
            if (!current.active) return;
            if (publish) {
                if (force) {
                    self.latestLoad = null;
                } else if (fresh) {
                    self.newerLoad = null;
                } else {
                    self.olderLoad = null;
                }
            }

            // A missing conversation drops the snapshot for every load except jumps (scope 4) and
            // returns to latest (scope 5). Those keep the result or the previous snapshot, and the
            // error is shown only when no snapshot remains.
            resolved = error != null && error.code == ErrorCode.CONVERSATION_NOT_FOUND
                    && scope != 4 && scope != 5 ? null
                    : snapshot != null ? snapshot : current.snapshot;
            ProtocolException displayed = resolved == null ? error : null;
            String alignedId = current.sourceId;
            String anchor = null;
            if (publish && scope == 4) {
                anchor = self.jumpMessageId;
                alignedId = error == null && resolved != null
                        && anchor != null && resolved.findMessage(anchor) != null
                        ? anchor : null;
                self.jumpMessageId = null;
                self.anchorMessageId = error == null ? null : anchor;
                // The counter changes on every alignment, so listeners can tell a repeat jump to
                // the same message apart from an unchanged state.
                if (alignedId != null) ++self.anchorOffset;
            }

            // A return to latest, or a reload started away from the latest that lands once the chat follows the
            // latest again (its result is then always detached).
            if (publish && force && error == null && resolved != null
                    && (scope == 5 || scope == 1 && self.stickToBottom && resolved.detached)) {
                // A detached result cannot be aligned to the bottom, so another return to latest
                // is queued to run after publishing.
                if (resolved.detached) {
                    returnLatest = true;
                } else {
                    self.stickToBottom = true;
                    List<Message2> items = resolved.messages;
                    alignedId = items.isEmpty() ? null : items.get(items.size() - 1).messageId;
                    if (alignedId != null) ++self.anchorOffset;
                }
            }

            // Each flag belongs to one kind of load: pinned to forced loads, loading to older
            // pages, failed to newer pages. A result with publish false keeps its own flag set, so
            // an intermediate result does not end that load. The flags of other kinds are copied
            // unchanged.
            boolean pinned = force ? !publish : self.state.pinned;
            boolean loading = force || fresh ? self.state.loading : !publish;
            boolean failed = fresh ? !publish : self.state.failed;
            boolean more = self.state.hasNextPage;
            if (error == null && snapshot != null) self.countNewMessage(current.snapshot, snapshot);
            self.state = self.newState(
                    resolved,
                    pinned,
                    loading,
                    failed,
                    more,
                    true,
                    error == null ? 0 : scope,
                    displayed,
                    alignedId
            );
            // The cursor is captured only when the load succeeded and hasNextPage is set. A null
            // cursor makes the receipt and enable calls below do nothing.
            if (error == null && self.state.hasNextPage) view = self.view;

            // Queued navigation runs only for a final result, and only when no load of any kind is
            // still in flight. At most one item is taken per result: awaiting the latest first,
            // then a pending jump, then a deferred reload.
            if (!publish || self.state.pinned
                    || self.state.loading || self.state.failed || !self.state.active) {
            } else if (self.awaitingLatest) {
                self.awaitingLatest = false;
                returnLatest = true;
            } else if (self.pendingAnchorId != null) {
                jumpId = self.pendingAnchorId;
                self.pendingAnchorId = null;
            } else if (self.deferredLoad) {
                self.deferredLoad = false;
                loadLatest = true;
            }
        }

        self.notifyListeners();
        // Landing on the live tail clears unread tracking and cancels any unread query.
        if (publish && error == null && scope == 5
                && resolved != null && !resolved.detached) {
            self.resetCursor();
        }
        if (view != null) {
            view.setEnabled(self.stickToBottom && resolved != null && !resolved.detached);
        }
        self.sendReadReceipt(view, resolved);
        // Follow-ups run outside the lock. If the chat closed in between they throw, and that is
        // ignored because there is nothing left to navigate.
        try {
            if (jumpId != null) {
                self.jumpToMessage(jumpId);
            } else if (returnLatest) {
                self.returnToLatest();
            } else if (loadLatest) {
                self.loadLatest();
            }
        } catch (ProtocolException ignored) {
        }
    }

    public static void onSnapshotResult(
            ConversationSession self,
            ConversationSnapshot3 snapshot,
            int reason,
            ProtocolException error
    ) {
        ReadCursor view = null;
        synchronized (self.lock) {
            SearchSnapshot current = self.state;
            if (!current.active) return;
            self.state = self.deriveState(
                    snapshot,
                    current.pinned,
                    current.loading,
                    current.hasNextPage,
                    reason,
                    error
            );
            if (error == null && self.state.hasNextPage) view = self.view;
        }
        self.notifyListeners();
        self.sendReadReceipt(view, snapshot);
    }

    public final void loadOlder() throws ProtocolException {
        synchronized (lock) {
            requireActiveChat("Loading older messages");
            SearchSnapshot current = state;
            if (current.pinned || current.loading || !current.canLoadOlder()) return;
            state = deriveState(current.snapshot, false, true,
                    current.hasNextPage, 0, null);
        }
        notifyListeners();
        ResponseCallback callback = new ResponseCallback(this, 2, false, false);
        // The request starts outside the lock. If its result already cleared loading, or the chat
        // was reset, the handle is cancelled rather than stored.
        Cancellable requestHandle = session.loadOlderMessages(conversationId, callback);
        boolean cancel;
        synchronized (lock) {
            cancel = !state.active || !state.loading;
            if (!cancel) olderLoad = requestHandle;
        }
        if (cancel) requestHandle.cancel();
    }

    public final void loadFrom(String seq) {
        long observed;
        synchronized (lock) {
            // Only one unread query at a time, and only while there is unread tracking to resolve.
            if (!state.active || unreadTotal == 0 || sendInFlight) return;
            sendInFlight = true;
            // The generation taken here is compared after the request starts. resetCursor and
            // resetSession bump it, which makes this handle be cancelled instead of stored.
            observed = ++generation;
        }
        app.session.SessionTask task = new app.session.SessionTask(this, observed, seq, 3);
        Cancellable requestHandle = session.queryMessages(
                new MessageQuery(conversationId, 5, seq, 0L, 0L, 0, null), task);
        synchronized (lock) {
            if (state.active && observed == generation && sendInFlight) {
                sendLoad = requestHandle;
            } else {
                requestHandle.cancel();
            }
        }
    }

    /**
     * Returns early when nothing is tracked, so repeated calls publish nothing.
     */
    public final void resetCursor() {
        Cancellable cancel;
        synchronized (lock) {
            if (unreadTotal == 0) return;
            unreadTotal = 0;
            pendingMessageId = null;
            pendingMessageKey = null;
            ++generation;
            sendInFlight = false;
            cancel = sendLoad;
            sendLoad = null;
        }
        if (cancel != null) cancel.cancel();
        republishState();
    }

    /**
     * Keeps failed and sourceId from the current state. Reads state, so it is called with lock
     * held.
     */
    public final SearchSnapshot deriveState(
            ConversationSnapshot3 snapshot,
            boolean pinned,
            boolean loading,
            boolean hasNextPage,
            int scope,
            ProtocolException error
    ) {
        SearchSnapshot previous = state;
        return newState(snapshot, pinned, loading, previous.failed, hasNextPage,
                true, scope, error, previous.sourceId);
    }

    /**
     * Like deriveState, but also sets attached and the timestamp, which newState copies unchanged.
     */
    public final SearchSnapshot deriveStateAt(
            ConversationSnapshot3 snapshot,
            boolean pinned,
            boolean loading,
            boolean hasNextPage,
            boolean pending,
            int scope,
            ProtocolException error,
            long eventDeadline
    ) {
        SearchSnapshot previous = state;
        return new SearchSnapshot(
                previous.sessionId + 1L,
                this.scope,
                currentUser,
                snapshot,
                pinned,
                loading,
                previous.failed,
                hasNextPage,
                true,
                pending,
                eventDeadline,
                newMessageCount,
                unreadAnchorId,
                previous.sourceId,
                followLatest,
                anchorOffset,
                quotedUser,
                scope,
                error
        );
    }

    /**
     * Base builder for every state. It copies attached and timestamp from the current state, and
     * the unread anchor, badge count, followLatest, anchorOffset and quotedUser from the fields.
     * Those fields must therefore be updated before it is called. Each built state gets a
     * sessionId one higher than the current one, so published states never repeat an id.
     */
    public final SearchSnapshot newState(
            ConversationSnapshot3 snapshot,
            boolean pinned,
            boolean loading,
            boolean failed,
            boolean boundarySafe,
            boolean active,
            int scope,
            ProtocolException error,
            String sourceId
    ) {
        SearchSnapshot previous = state;
        return new SearchSnapshot(
                previous.sessionId + 1L,
                this.scope,
                currentUser,
                snapshot,
                pinned,
                loading,
                failed,
                boundarySafe,
                active,
                previous.attached,
                previous.timestamp,
                newMessageCount,
                unreadAnchorId,
                sourceId,
                followLatest,
                anchorOffset,
                quotedUser,
                scope,
                error
        );
    }

    /**
     * The stored id is clamped by sendReadReceipt to the conversation's last sequence.
     */
    public final void setReadMarker(String path) {
        ReadCursor view;
        ConversationSnapshot3 snapshot;
        synchronized (lock) {
            SearchSnapshot current = state;
            if (!current.active) return;
            lastReadId = path;
            view = this.view;
            snapshot = current.snapshot;
        }
        sendReadReceipt(view, snapshot);
    }

    /**
     * Clears hasNextPage, which stops read receipts and typing until attachView runs again.
     * lastEventSeq is reset so the next typing event is accepted.
     */
    public final void resetAndReload() {
        session.updateTyping(this, conversationId, false);
        synchronized (lock) {
            SearchSnapshot current = state;
            if (!current.active || !current.hasNextPage) return;
            view = null;
            state = deriveStateAt(current.snapshot, current.pinned, current.loading,
                    false, current.attached, current.total,
                    current.error, 0L);
            lastEventSeq = 0L;
        }
        notifyListeners();
    }

    /**
     * The app went to the background: read receipts and typing stop until the resumer attaches a
     * new cursor (attachView); the cursor given up here is closed.
     */
    public final void onAppBackground() {
        ReadCursor detached;
        synchronized (lock) {
            detached = view;
        }
        resetAndReload();
        synchronized (lock) {
            if (view == detached) return;
        }
        if (detached != null) detached.close();
    }

    /** A new home snapshot arrived: the unread scope follows it. */
    public final void onHomeSnapshot(HomeSnapshot snapshot) {
        updateReadPosition(snapshot);
    }

    /**
     * The session takes ownership of the cursor. An inactive chat closes it at once; otherwise
     * resetSession closes it later.
     */
    public final void attachView(ReadCursor current) {
        ConversationSnapshot3 attachedSnapshot;
        synchronized (lock) {
            SearchSnapshot previous = state;
            if (!previous.active) {
                current.close();
                return;
            }
            view = current;
            state = deriveState(previous.snapshot, previous.pinned, previous.loading,
                    true, previous.total, previous.error);
            attachedSnapshot = state.snapshot;
        }
        notifyListeners();
        // Auto-follow is enabled only while sticking to the bottom of a non-detached snapshot.
        current.setEnabled(stickToBottom && attachedSnapshot != null && !attachedSnapshot.detached);
        sendReadReceipt(current, attachedSnapshot);
    }

    public final void notifyStateChanged() {
        synchronized (lock) {
            SearchSnapshot previous = state;
            if (!previous.active) return;
            state = deriveStateAt(previous.snapshot, previous.pinned, previous.loading,
                    previous.hasNextPage, previous.attached, previous.total,
                    previous.error, previous.timestamp);
        }
        notifyListeners();
        refreshReadState();
    }

    /**
     * The scope field holds this conversation's count from the home snapshot, and a null snapshot
     * counts as 0. An unchanged value publishes nothing.
     */
    public final void updateReadPosition(HomeSnapshot snapshot) {
        int value = snapshot == null ? 0 : snapshot.unreadCountFor(conversationId);
        synchronized (lock) {
            SearchSnapshot current = state;
            if (!current.active || scope == value) return;
            scope = value;
            state = deriveState(current.snapshot, current.pinned, current.loading,
                    current.hasNextPage, current.total, current.error);
        }
        notifyListeners();
    }

    /**
     * Ends forced and older loads, clears attached, and shows the error under scope 8, as
     * resetSession does.
     */
    public final void applyError(ProtocolException error) {
        synchronized (lock) {
            SearchSnapshot previous = state;
            if (!previous.active) return;
            state = deriveStateAt(previous.snapshot, false, false, previous.hasNextPage,
                    false, 8, error, previous.timestamp);
        }
        notifyListeners();
    }

    public final void updateUser(User replyRef) {
        Objects.requireNonNull(replyRef, "user");
        synchronized (lock) {
            // Only an update for the same user id is applied; a different id is ignored, not
            // switched to.
            if (!state.active || !currentUser.userId.equals(replyRef.userId)) return;
            currentUser = replyRef;
            SearchSnapshot previous = state;
            state = deriveStateAt(previous.snapshot, previous.pinned, previous.loading,
                    previous.hasNextPage, true, previous.total, previous.error, previous.timestamp);
        }
        notifyListeners();
        refreshReadState();
    }

    public final void onMessagesUpdated(ConversationSnapshot3 updated) {
        ReadCursor view = null;
        synchronized (lock) {
            if (!state.active || !conversationId.equals(updated.conversationId)) return;
            // The pending candidate is looked up in the overrides first, then in the timeline.
            // Once it reads as status 3 it is dropped, so syncUnread can pick another.
            Message2 pending = pendingMessageId == null ? null :
                    updated.messageOverrides.get(pendingMessageId);
            if (pending == null && pendingMessageId != null) {
                pending = updated.findMessage(pendingMessageId);
            }
            if (pending != null && pending.status == 3) {
                pendingMessageId = null;
                pendingMessageKey = null;
            }
            ConversationSnapshot3 previous = state.snapshot;
            // The same snapshot object skips the rebuild, but listeners and unread sync still run
            // below.
            if (previous != updated) {
                countNewMessage(previous, updated);
                state = deriveState(updated, state.pinned, state.loading,
                        state.hasNextPage, state.total,
                        state.error);
            }
            if (state.hasNextPage) view = this.view;
        }
        notifyListeners();
        syncUnread();
        sendReadReceipt(view, updated);
    }

    /**
     * Caller holds lock. The badge counts only while the user is scrolled away, the tail is a
     * status 1 message from someone else, and the last sequence has advanced. The first such
     * message becomes the unread anchor. Live messages reach the chat both as timeline updates and
     * as reloads (applyLoadResult), so both count here.
     */
    private void countNewMessage(ConversationSnapshot3 previous, ConversationSnapshot3 updated) {
        if (!stickToBottom && previous != null && previous.conversation != null
                && updated.conversation != null && updated.conversation.lastMessage != null
                && updated.conversation.lastMessage.status == 1
                && !currentUser.userId.equals(updated.conversation.lastMessage.senderId)
                && CompatHelper.compareByLengthThenValue(
                updated.conversation.lastSeq, previous.conversation.lastSeq) > 0) {
            MessageSummary snapshotTail = updated.conversation.lastMessage;
            if (unreadAnchorId == null) {
                unreadAnchorId = snapshotTail.mid;
            }
            // The badge count saturates at 100.
            newMessageCount = Math.min(100, newMessageCount + 1);
        }
    }

    /**
     * Each listener is paired with its token and the current state under the lock. Dispatch
     * happens after release, so no listener code runs while lock is held, and every listener in
     * one round gets the same state. The map's insertion order gives the dispatch order.
     */
    public final void notifyListeners() {
        ArrayList<NotifyTask> snapshots = new ArrayList<>();
        synchronized (lock) {
            for (Map.Entry<ComposerRef, ListenerCursor> entry : listeners.entrySet()) {
                snapshots.add(new NotifyTask(
                        entry.getKey(), entry.getValue().position, state));
            }
        }
        for (NotifyTask task : snapshots) {
            DispatchTask dispatch =
                    new DispatchTask(this, task.listener, task.token, task.state, 1);
            callbacks.runOnMainThread(dispatch);
        }
    }

    /**
     * Republishes the same content with a new sessionId and the current field values.
     */
    public final void republishState() {
        synchronized (lock) {
            SearchSnapshot previous = state;
            if (!previous.active) return;
            state = newState(previous.snapshot, previous.pinned, previous.loading,
                    previous.failed, previous.hasNextPage, true, previous.total,
                    previous.error, previous.sourceId);
        }
        notifyListeners();
    }

    /**
     * The passed message must match a loaded item by id and content, and ReplyRef.fromMessage must
     * accept it. A stale or altered copy is rejected.
     */
    public final void quoteMessage(Message2 message) throws ProtocolException {
        Objects.requireNonNull(message, "message");
        synchronized (lock) {
            requireActiveChat("Quoting messages");
            Message2 confirmed = null;
            for (Message2 candidate : state.getItems()) {
                if (candidate.messageId.equals(message.messageId)) {
                    confirmed = candidate;
                    break;
                }
            }
            ReplyRef reference = confirmed == null ? null :
                    ReplyRef.fromMessage(confirmed);
            if (reference == null || !confirmed.equalsContent(message)) {
                throw new ProtocolException(ErrorCode.INVALID_ARGUMENT,
                        "Only a confirmed normal message can be quoted");
            }
            quotedUser = reference;
            state = rebuildState();
        }
        notifyListeners();
    }

    public final SearchSnapshot rebuildState() {
        SearchSnapshot previous = state;
        return newState(previous.snapshot, previous.pinned, previous.loading,
                previous.failed, previous.hasNextPage, previous.active, previous.total,
                previous.error, previous.sourceId);
    }

    /**
     * Checked twice: first against the passed copy, then under session.lock against the stored
     * timeline, since the copy may be out of date. Only one recall per message id may run at a
     * time.
     */
    public final void recallMessage(Message2 message, RemoveTaskCallback callback) throws ProtocolException {
        Objects.requireNonNull(message, "message");
        requireActiveFor("Recalling messages");
        if (!conversationId.equals(message.conversationId)
                || message.status != 1 || !currentUser.userId.equals(message.senderId)) {
            throw new ProtocolException(ErrorCode.INVALID_ARGUMENT,
                    "Only your confirmed normal message can be recalled");
        }
        String messageId = message.messageId;
        Objects.requireNonNull(conversationId, "conversationId");
        MessageQuery query = MessageQuery.forConversation(conversationId);
        CompatHelper.requireArgument(messageId, "mid");
        String targetId = query.conversationId;
        MessageAction action = new MessageAction(2, targetId, messageId);
        RecallTask created;
        synchronized (session.lock) {
            session.checkChat(this);
            if (!session.isReady()) {
                throw new ProtocolException(ErrorCode.CANCELLED, "Recalling messages requires a ready session");
            }
            session.checkConversation(targetId);
            // The task is registered before the lock is released, so a concurrent second call
            // fails here. The recall itself starts outside the lock.
            if (session.recallTasks.containsKey(messageId)) {
                throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Message recall is already in progress");
            }
            ConversationSnapshot3 timeline = session.store.getTimeline(targetId);
            Message2 confirmed = timeline == null ? null : timeline.findMessage(messageId);
            String userId = (String) ((User) session.account.target).userId;
            if (confirmed == null || confirmed.status != 1 || !userId.equals(confirmed.senderId)) {
                throw new ProtocolException(ErrorCode.INVALID_ARGUMENT,
                        "Only your confirmed normal message can be recalled");
            }
            created = new RecallTask(session.sessionEpoch, session.account, action, callback);
            session.recallTasks.put(messageId, created);
        }
        session.startRecall(created, created.action);
    }

    /**
     * While any load is in flight the request is only marked deferred, and onLoadResult starts it
     * once loads finish.
     */
    public final void loadLatest() {
        String anchor = null;
        synchronized (lock) {
            SearchSnapshot current = state;
            if (!current.active || current.pinned || current.loading || current.failed) {
                deferredLoad = true;
                return;
            }

            ConversationSnapshot3 snapshot = current.snapshot;
            // Sticking to the bottom of a non-detached snapshot loads the tail. Otherwise the page
            // is centred on focusMessageId, or failing that on the middle loaded message, for
            // example index 3 of 7.
            if (snapshot == null || stickToBottom && !snapshot.detached) {
            } else if (focusMessageId != null) {
                anchor = focusMessageId;
            } else if (!snapshot.messages.isEmpty()) {
                anchor = snapshot.messages.get(snapshot.messages.size() / 2).messageId;
            }
            deferredLoad = false;
            state = newState(snapshot, true, false, false, state.hasNextPage, true,
                    0, null, null);
        }
        notifyListeners();
        ResponseCallback callback = new ResponseCallback(
                this, 1, true, false);
        Cancellable requestHandle = anchor == null
                ? session.loadLatestMessages(conversationId, callback)
                : session.queryMessages(MessageQuery.aroundMessageId(conversationId, anchor), callback);
        synchronized (lock) {
            if (!state.active || !state.pinned) {
                requestHandle.cancel();
            } else {
                latestLoad = requestHandle;
            }
        }
    }

    /**
     * Unlike loadLatest, a busy chat returns without deferring, and the only anchor used is
     * focusMessageId.
     */
    public final void refreshMessages() throws ProtocolException {
        boolean cancel;
        long token;
        String anchor;
        synchronized (lock) {
            requireActiveChat("Refreshing messages");
            SearchSnapshot current = state;
            if (current.pinned || current.loading || current.failed) return;
            state = deriveState(current.snapshot, true, current.loading,
                    current.hasNextPage, 0, null);
            token = state.sessionId;
            ConversationSnapshot3 snapshot = state.snapshot;
            anchor = snapshot == null || stickToBottom && !snapshot.detached
                    ? null : focusMessageId;
        }
        notifyListeners();
        ResponseCallback callback = new ResponseCallback(
                this, 1, true, false);
        Cancellable requestHandle = anchor == null
                ? session.loadLatestMessages(conversationId, callback)
                : session.queryMessages(MessageQuery.aroundMessageId(conversationId, anchor), callback);
        synchronized (lock) {
            cancel = !state.active || !state.pinned || state.sessionId < token;
            if (!cancel) latestLoad = requestHandle;
        }
        if (cancel) requestHandle.cancel();
    }

    /**
     * Either runs loadLatest now or marks it deferred for onLoadResult.
     */
    public final void checkPendingLoad() {
        boolean run;
        synchronized (lock) {
            SearchSnapshot current = state;
            if (!current.active) return;
            run = !current.pinned && !current.loading && !current.failed;
            deferredLoad = !run;
        }
        if (run) loadLatest();
    }

    public final void requireActiveFor(String action) throws ProtocolException {
        synchronized (lock) {
            requireActiveChat(action);
        }
    }

    /**
     * The caller must hold lock; requireActiveFor takes it.
     */
    public final void requireActiveChat(String action) throws ProtocolException {
        if (!state.active) {
            throw new ProtocolException(ErrorCode.CANCELLED, action.concat(" requires an active chat"));
        }
    }

    public final void syncUnread() {
        Message2 candidate = null;
        String fallback = null;
        synchronized (lock) {
            SearchSnapshot current = state;
            if (current.active && unreadTotal != 0 && pendingMessageId == null && !sendInFlight) {
                ConversationSnapshot3 snapshot = current.snapshot;
                // unreadTotal is non-zero only after applyChatInfo stored a non-null readSeq, so
                // serverMaxId is set before it is parsed. With serverMaxId 41, the first loaded
                // message must have sequence 42 or lower, unless there is no older page.
                List<Message2> renderedMessages = current.getItems();
                // The loaded messages must reach back to the first unread one.
                boolean contiguous = snapshot != null && (!snapshot.hasOlder
                        || !renderedMessages.isEmpty() &&
                        CompatHelper.compareByLengthThenValue(
                                renderedMessages.get(0).conversationSeq,
                                new BigInteger(serverMaxId).add(BigInteger.ONE).toString()) <= 0);
                // Without a provable start at the first unread message no candidate is picked, and
                // the server is asked from serverMaxId instead.
                candidate = contiguous ? pickUnreadMessage(renderedMessages) : null;
                if (candidate != null) {
                    pendingMessageId = candidate.messageId;
                    pendingMessageKey = candidate.conversationSeq;
                } else {
                    fallback = serverMaxId;
                }
            }
        }
        if (candidate != null) {
            republishState();
        }
        if (fallback != null) {
            loadFrom(fallback);
        }
    }

    /**
     * Sending must be allowed at the current time; the retry itself starts after lock is released.
     */
    public final void retryMessage(String clientMessageId) throws ProtocolException {
        Objects.requireNonNull(clientMessageId, "clientMessageId");
        requireActiveFor("Retrying messages");
        synchronized (lock) {
            if (!state.containsEvent(System.currentTimeMillis())) {
                throw new ProtocolException(ErrorCode.MESSAGE_SEND_FORBIDDEN,
                        "Message sending is forbidden");
            }
        }
        session.retrySend(this, conversationId, clientMessageId,
                new SendCallback(this, 7, 10));
    }

    /**
     * Three outcomes: queue the return while a load is busy, align locally when the latest page is
     * already shown, or start a forced load of the newest page.
     */
    public final void returnToLatest() throws ProtocolException {
        boolean already;
        String latestId = null;
        ConversationSnapshot3 snapshot = null;
        ReadCursor scroll = null;
        SearchSnapshot current;
        synchronized (lock) {
            requireActiveChat("Returning to latest messages");
            followLatest = false;
            anchorMessageId = null;
            current = state;
            // onLoadResult runs the queued return once no load is in flight.
            if (current.pinned || current.loading || current.failed) {
                pendingAnchorId = null;
                awaitingLatest = true;
                already = false;
            } else if (current.reachesLatest()) {
                stickToBottom = true;
                pendingAnchorId = null;
                awaitingLatest = false;
                already = true;
                List<Message2> renderedMessages = state.getItems();
                if (!renderedMessages.isEmpty()) {
                    latestId = renderedMessages.get(renderedMessages.size() - 1).messageId;
                }
                if (latestId != null) ++anchorOffset;
                current = state;
                state = newState(current.snapshot, current.pinned, current.loading,
                        current.failed, current.hasNextPage, true,
                        0, null, latestId);
                snapshot = state.snapshot;
                focusMessageId = latestId;
                scroll = view;
            } else {
                // current is set to null so that only this branch reaches the request below.
                pendingAnchorId = null;
                awaitingLatest = false;
                state = newState(current.snapshot, true, false, false,
                        current.hasNextPage, true, 0,
                        null, null);
                already = true;
                current = null;
            }
        }
        if (already) {
            notifyListeners();
        }
        // resetCursor runs outside the lock because it takes the lock itself and republishes.
        if (scroll != null) {
            resetCursor();
            scroll.setEnabled(true);
            sendReadReceipt(scroll, snapshot);
        }
        // Only the branch that started a new load continues to the request.
        if (current != null || !already) return;

        ResponseCallback callback = new ResponseCallback(
                this, 5, true, false);
        Cancellable requestHandle = session.queryMessages(MessageQuery.forConversation(conversationId), callback);
        synchronized (lock) {
            if (!state.active || !state.pinned) {
                requestHandle.cancel();
            } else {
                latestLoad = requestHandle;
            }
        }
    }

    /**
     * Runs after every send. Unread tracking is cleared first. The view then returns to latest
     * unless it is already stuck to the latest page with no jump queued. Errors are ignored
     * because the send has already been handed off.
     */
    public final void refreshAfterSend() {
        resetCursor();
        boolean refresh;
        synchronized (lock) {
            refresh = state.active && (!stickToBottom || !state.reachesLatest() ||
                    jumpMessageId != null || pendingAnchorId != null);
        }
        if (!refresh) return;
        try {
            returnToLatest();
        } catch (ProtocolException ignored) {
        }
    }

    /**
     * Adding the same listener twice is ignored. Each registration gets a new token and receives
     * the current state at once.
     */
    public final void addListener(ComposerRef listener) {
        Objects.requireNonNull(listener, "listener");
        long token;
        SearchSnapshot snapshot;
        synchronized (lock) {
            if (listeners.containsKey(listener)) return;
            token = ++listenerSeq;
            listeners.put(listener, new ListenerCursor(token));
            snapshot = state;
        }
        DispatchTask dispatch = new DispatchTask(this, listener, token, snapshot, 1);
        callbacks.runOnMainThread(dispatch);
    }

    public final void sendContactCard(
            String host,
            String fromId,
            String toId,
            String userId
    ) throws ProtocolException {
        requireActiveFor("Sending contact cards");
        ReplyRef replyRef;
        synchronized (lock) {
            if (!state.containsEvent(System.currentTimeMillis())) {
                throw new ProtocolException(ErrorCode.MESSAGE_SEND_FORBIDDEN,
                        "Message sending is forbidden");
            }
            replyRef = quotedUser;
        }
        // A blank note is sent as null.
        String note = userId == null || userId.trim().isEmpty() ? null : userId;
        UserIdentity card = new UserIdentity(host, fromId, toId);
        SendCallback sendCallback = new SendCallback(this, 6, 10);
        session.sendContactCard(this, conversationId, card, replyRef,
                new FollowUpCallback(this, sendCallback, note, 21));
        // Only the quote that was sent is cleared; a quote chosen meanwhile is kept.
        clearQuote(replyRef);
        refreshAfterSend();
    }

    /**
     * Detaches from the owner first, then resets without showing an error, so listeners are
     * cleared and not notified.
     */
    @Override
    public final void close() {
        synchronized (session.lock) {
            if (session.activeChat == this) {
                session.activeChat = null;
            }
        }
        resetSession(false, new ProtocolException(ErrorCode.CANCELLED, "The chat page closed"));
    }

    /**
     * Sends only for the cursor currently attached, after applyChatInfo has run, while sticking to
     * the bottom of a non-detached snapshot.
     */
    public final void sendReadReceipt(ReadCursor view, ConversationSnapshot3 snapshot) {
        String flag;
        synchronized (lock) {
            SearchSnapshot current = state;
            if (view == null || snapshot == null || snapshot.conversation == null
                    || !current.active || !current.hasNextPage || !stickToBottom
                    || !sessionInitialized || this.view != view) return;
            flag = lastReadId;
        }
        if (flag == null || snapshot.detached) return;
        // The read position is clamped to the conversation's last sequence: lastReadId 50 with
        // lastSeq 48 sends 48.
        String before = CompatHelper.compareByLengthThenValue(flag, snapshot.conversation.lastSeq) > 0
                ? snapshot.conversation.lastSeq : flag;
        // A position of "0" is not sent.
        if ("0".equals(before)) return;
        view.updateReadSeq(before, snapshot.conversation.unreadCount > 0);
    }

    public final void sendFile(Uri file, String value, long fileSize) throws ProtocolException {
        Objects.requireNonNull(file, "uri");
        Objects.requireNonNull(value, "fileName");
        requireActiveFor("Sending files");
        ReplyRef replyRef;
        synchronized (lock) {
            if (!state.containsEvent(System.currentTimeMillis())) {
                throw new ProtocolException(ErrorCode.MESSAGE_SEND_FORBIDDEN,
                        "Message sending is forbidden");
            }
            replyRef = quotedUser;
        }
        session.sendMedia(
                this,
                OutgoingMessage3.createFile(
                        conversationId, UUID.randomUUID().toString(),
                        file.toString(), value, fileSize, session.maxSizeFor(MessageType.FILE)
                ).withReplyRef(replyRef),
                "file", "File messages are disabled",
                new SendCallback(this, 6, 10)
        );
        clearQuote(replyRef);
        refreshAfterSend();
    }

    public final void sendImage(Uri image) throws ProtocolException {
        Objects.requireNonNull(image, "uri");
        requireActiveFor("Sending images");
        ReplyRef replyRef;
        synchronized (lock) {
            if (!state.containsEvent(System.currentTimeMillis())) {
                throw new ProtocolException(ErrorCode.MESSAGE_SEND_FORBIDDEN,
                        "Message sending is forbidden");
            }
            replyRef = quotedUser;
        }
        session.sendMedia(
                this,
                OutgoingMessage3.createImage(
                        session.maxSizeFor(MessageType.IMAGE), conversationId,
                        UUID.randomUUID().toString(), image.toString()
                ).withReplyRef(replyRef),
                "image", "Image messages are disabled",
                new SendCallback(this, 6, 10)
        );
        clearQuote(replyRef);
        refreshAfterSend();
    }

    public final void sendText(String text, Mentions mentions) throws ProtocolException {
        requireActiveFor("Sending messages");
        ReplyRef replyRef;
        synchronized (lock) {
            if (!state.containsEvent(System.currentTimeMillis())) {
                throw new ProtocolException(ErrorCode.MESSAGE_SEND_FORBIDDEN,
                        "Message sending is forbidden");
            }
            Conversation s = state.getSource();
            // Mentions need a conversation of type 2, so s is non-null in the checks below.
            if (mentions != null && (s == null || s.type != 2)) {
                throw new ProtocolException(ErrorCode.INVALID_ARGUMENT,
                        "Mentions require a group conversation");
            }
            // Members may not mention everyone.
            if (mentions != null && mentions.allMentioned
                    && s.groupRole == MemberRole.MEMBER) {
                throw new ProtocolException(ErrorCode.MESSAGE_SEND_FORBIDDEN,
                        "Only group owners and administrators can mention everyone");
            }
            // A mention list that includes the current user is rejected.
            if (mentions != null && !mentions.allMentioned
                    && (mentions.allMentioned ||
                    mentions.userIds.contains(currentUser.userId))) {
                throw new ProtocolException(ErrorCode.INVALID_ARGUMENT,
                        "You cannot mention yourself");
            }
            replyRef = quotedUser;
        }
        // Typing is stopped before the text goes out.
        setTyping(false);
        session.sendText(this, conversationId, text, mentions, replyRef,
                new SendCallback(this, 6, 10));
        clearQuote(replyRef);
        refreshAfterSend();
    }

    public final void sendVoice(Uri voice, long durationMillis) throws ProtocolException {
        Objects.requireNonNull(voice, "uri");
        requireActiveFor("Sending voice messages");
        ReplyRef replyRef;
        synchronized (lock) {
            if (!state.containsEvent(System.currentTimeMillis())) {
                throw new ProtocolException(ErrorCode.MESSAGE_SEND_FORBIDDEN,
                        "Message sending is forbidden");
            }
            replyRef = quotedUser;
        }
        session.sendMedia(
                this,
                OutgoingMessage3.createVoice(
                        conversationId, UUID.randomUUID().toString(),
                        voice.toString(), durationMillis,
                        session.maxSizeFor(MessageType.VOICE), session.maxVoiceDuration()
                ).withReplyRef(replyRef),
                "voice", "Voice messages are disabled",
                new SendCallback(this, 6, 10)
        );
        clearQuote(replyRef);
        refreshAfterSend();
    }

    /**
     * Returning to the bottom clears the unread anchor and the badge count and publishes that.
     * Enabling also sends a read receipt.
     */
    public final void setStickToBottom(boolean enabled) {
        boolean returnToLatest = false;
        ReadCursor scroll;
        ConversationSnapshot3 snapshot;
        synchronized (lock) {
            if (!state.active || stickToBottom == enabled) return;
            stickToBottom = enabled;
            if (enabled && unreadAnchorId != null) {
                unreadAnchorId = null;
                newMessageCount = 0;
                SearchSnapshot current = state;
                state = newState(current.snapshot, current.pinned, current.loading,
                        current.failed, current.hasNextPage, true, current.total,
                        current.error, current.sourceId);
                returnToLatest = true;
            }
            scroll = view;
            snapshot = state.snapshot;
        }
        if (returnToLatest) {
            notifyListeners();
        }
        if (scroll == null) return;
        scroll.setEnabled(enabled && snapshot != null && !snapshot.detached);
        if (enabled) sendReadReceipt(scroll, snapshot);
    }

    /**
     * Switching off always reaches the session. Switching on needs an active chat with hasNextPage
     * set and a conversation of type 1.
     */
    public final void setTyping(boolean active) {
        synchronized (lock) {
            SearchSnapshot current = state;
            if (!current.active || !current.hasNextPage) active = false;
            Conversation snapshot = current.getSource();
            if (active && (snapshot == null || snapshot.type != 1)) return;
        }
        session.updateTyping(this, conversationId, active);
    }

    /**
     * Events received before the last accepted one are dropped; equal times pass. A typing event
     * whose expiry is still ahead stores that expiry as the state timestamp, and anything else
     * stores 0. An unchanged value publishes nothing.
     */
    public final void onReadReceipt(TypingEvent event, long now) {
        synchronized (lock) {
            if (!state.active || !state.hasNextPage || !conversationId.equals(event.conversationId)
                    || event.receivedAt < lastEventSeq) return;
            lastEventSeq = event.receivedAt;
            long nextState;
            if (event.typing && event.expiresAt > now) {
                nextState = event.expiresAt;
            } else {
                nextState = 0L;
            }
            SearchSnapshot current = state;
            if (current.timestamp == nextState) return;
            state = deriveStateAt(current.snapshot, current.pinned, current.loading,
                    current.hasNextPage, current.attached, current.total,
                    current.error, nextState);
        }
        notifyListeners();
    }

    public final void setDraftText(String nextState) {
        synchronized (lock) {
            if (state.active && !Objects.equals(draftText, nextState)) {
                draftText = nextState;
            } else {
                return;
            }
        }
        session.saveDraft(conversationId, nextState);
    }

    /** Keeps the composer text as this chat's draft; refused once the chat is closed. */
    public final void updateDraft(String text) throws ProtocolException {
        requireActiveFor("Saving drafts");
        setDraftText(text);
    }

    public final String prepareVideo(Uri video, String path, long size, Uri displayName) throws ProtocolException {
        Objects.requireNonNull(video, "sourceUri");
        Objects.requireNonNull(path, "fileName");
        requireActiveFor("Preparing videos");
        ReplyRef replyRef;
        synchronized (lock) {
            if (!state.containsEvent(System.currentTimeMillis())) {
                throw new ProtocolException(ErrorCode.MESSAGE_SEND_FORBIDDEN,
                        "Message sending is forbidden");
            }
            replyRef = quotedUser;
        }
        OutgoingMessage3 message = OutgoingMessage3.createVideo(
                conversationId, UUID.randomUUID().toString(), video.toString(), path, size,
                session.maxSizeFor(MessageType.VIDEO), displayName == null ? null : displayName.toString()
        ).withReplyRef(replyRef);
        String nextState = session.sendMedia(
                this, message,
                "video", "Video messages are disabled",
                new SendCallback(this, 6, 10)
        );
        clearQuote(replyRef);
        refreshAfterSend();
        return nextState;
    }

    /**
     * Handles and the cursor are collected under the lock, then cancelled or closed after release.
     * With showLoading the error is shown under scope 8, and listeners are kept and notified.
     * Otherwise listeners are dropped without a final notification. A second call finds the chat
     * inactive and does nothing.
     */
    public final void resetSession(boolean showLoading, ProtocolException error) {
        // Typing is switched off even when the chat is already inactive.
        session.updateTyping(this, conversationId, false);
        Cancellable latest;
        Cancellable older;
        Cancellable newer;
        Cancellable send;
        ReadCursor closed;
        synchronized (lock) {
            if (!state.active) return;
            latest = latestLoad;
            older = olderLoad;
            newer = newerLoad;
            send = sendLoad;
            sendLoad = null;
            sendInFlight = false;
            // Bumping generation makes an in-flight sendTyping cancel its own handle.
            ++generation;
            unreadTotal = 0;
            closed = view;
            latestLoad = null;
            olderLoad = null;
            newerLoad = null;
            view = null;
            jumpMessageId = null;
            anchorMessageId = null;
            pendingAnchorId = null;
            awaitingLatest = false;
            focusMessageId = null;
            pendingIds = new String[0];
            lastReadId = null;
            refreshing = false;
            deferredLoad = false;
            SearchSnapshot current = state;
            state = newState(current.snapshot, false, false, false, false, false,
                    showLoading ? 8 : 0,
                    showLoading ? error : null, null);
            lastEventSeq = 0L;
            if (!showLoading) listeners.clear();
        }
        if (latest != null) latest.cancel();
        if (older != null) older.cancel();
        if (newer != null) newer.cancel();
        if (send != null) send.cancel();
        if (closed != null) closed.close();
        if (showLoading) notifyListeners();
    }

    /**
     * Only the first conversation info counts. Without a readSeq the chat is still marked
     * initialised, but unread tracking stays off.
     */
    public final void applyChatInfo(Conversation conversation) {
        synchronized (lock) {
            if (sessionInitialized || !state.active || conversation == null) return;
            sessionInitialized = true;
            if (conversation.readSeq == null) return;
            unreadTotal = conversation.unreadCount;
            serverMaxId = conversation.readSeq;
            serverBoundId = conversation.lastSeq;
        }
    }

    public final void updateUserState(User replyRef) {
        synchronized (lock) {
            SearchSnapshot current = state;
            if (!current.active || !currentUser.userId.equals(replyRef.userId)) return;
            currentUser = replyRef;
            state = deriveState(current.snapshot, current.pinned, current.loading,
                    current.hasNextPage, current.total, current.error);
        }
        notifyListeners();
    }

    /**
     * Clears the stored timestamp and resets lastEventSeq so that the next event is accepted.
     */
    public final void clearUnread() {
        synchronized (lock) {
            SearchSnapshot current = state;
            if (!current.active || current.timestamp == 0L) return;
            lastEventSeq = 0L;
            state = deriveStateAt(current.snapshot, current.pinned, current.loading,
                    current.hasNextPage, current.attached, current.total,
                    current.error, 0L);
        }
        notifyListeners();
    }

    public final void refreshReadState() {
        ReadCursor scroll;
        ConversationSnapshot3 snapshot;
        synchronized (lock) {
            SearchSnapshot current = state;
            if (!current.active) return;
            scroll = view;
            snapshot = current.snapshot;
        }
        if (scroll == null) return;
        scroll.setPending(session.pendingFor(conversationId));
        sendReadReceipt(scroll, snapshot);
    }

    /**
     * Works under session.lock, taken after lock is released. The task must still be active and
     * preparing, and the outgoing message must still be in the timeline; otherwise the call
     * reports cancellation.
     */
    public final void completeVideoPreparation(String value, Uri uri, String fileName, long fileSize, Uri path) throws ProtocolException {
        Objects.requireNonNull(value, "clientMessageId");
        Objects.requireNonNull(uri, "preparedUri");
        Objects.requireNonNull(fileName, "fileName");
        requireActiveFor("Completing video preparation");
        String preparedUri = uri.toString();
        String thumbnailUri = path == null ? null : path.toString();
        SessionTask task;
        OutgoingMessage previous = null;
        OutgoingMessage updated;
        ConversationSnapshot3 snapshot;
        String deviceId;
        synchronized (session.lock) {
            session.checkChat(this);
            session.checkConversation(conversationId);
            task = session.outgoingTasks.get(value);
            if (task == null || !session.isTaskActive(task) || !task.owner.preparing) {
                throw new ProtocolException(ErrorCode.CANCELLED, "Video preparation is no longer active");
            }
            ConversationSnapshot3 timeline = session.store.getTimeline(conversationId);
            if (timeline != null) {
                previous = timeline.findOutgoing(value);
            }
            if (previous == null) {
                throw new ProtocolException(ErrorCode.CANCELLED, "Prepared video message was replaced");
            }
            OutgoingMessage3 prepared = task.owner.withPreparedVideo(
                    fileSize, preparedUri, fileName, thumbnailUri
            );
            updated = previous.afterVideoPreparation(prepared);
            snapshot = session.store.replaceOutgoingMessage(updated);
            // The stored message and the task are updated together before session.lock is
            // released. Events and the resumed send follow outside it.
            task.owner = prepared;
            deviceId = (String) ((User) session.account.target).userId;
        }
        session.events.dispatchTimeline(task.id, session.clientId, deviceId, snapshot);
        session.publishOutgoing(task, snapshot, updated);
        session.resumeSend(task, task.listener);
    }

    /**
     * Returns quietly when the task or the outgoing message is gone or no longer preparing. The
     * message is replaced under session.lock and published after release.
     */
    public final void updateVideoProgress(int percent, String value) throws ProtocolException {
        Objects.requireNonNull(value, "clientMessageId");
        requireActiveFor("Updating video preparation");
        SessionTask task;
        OutgoingMessage updated;
        ConversationSnapshot3 snapshot;
        synchronized (session.lock) {
            session.checkChat(this);
            session.checkConversation(conversationId);
            task = session.outgoingTasks.get(value);
            if (task == null || !session.isTaskActive(task) || !task.owner.preparing) return;
            ConversationSnapshot3 timeline = session.store.getTimeline(conversationId);
            OutgoingMessage previous = timeline == null ? null : timeline.findOutgoing(value);
            if (previous == null) return;
            OutgoingMessage3 source = previous.message;
            // A percent outside 0 to 100, or a message that is no longer preparing or not status
            // 1, is a protocol error.
            if (!source.preparing || previous.status != 1 || percent < 0 || percent > 100) {
                throw CompatHelper.protocolError("Outgoing video preparation progress is invalid");
            }
            // Preparation covers the first quarter of the overall progress.
            int normalized = percent * 25 / 100;
            // Integer division: 50 percent becomes 12, and 100 becomes 25. A value not above the
            // stored progress leaves the message unchanged and publishes nothing.
            updated = normalized <= previous.uploadProgress ? previous
                    : new OutgoingMessage(source, previous.createdAt,
                    previous.status, normalized, null);
            if (updated == previous) return;
            snapshot = session.store.replaceOutgoingMessage(updated);
        }
        session.publishOutgoing(task, snapshot, updated);
    }

    /**
     * Matches by id, so a different quote set after the send was captured stays in place.
     */
    public final void clearQuote(ReplyRef replyRef) {
        if (replyRef == null) return;
        synchronized (lock) {
            if (quotedUser == null || !quotedUser.messageId.equals(replyRef.messageId)) return;
            quotedUser = null;
            state = rebuildState();
        }
        notifyListeners();
    }

    /**
     * Refused while the send task is still open. A closed task is marked ready and removed
     * together with the stored message. The updated timeline is then applied to this chat
     * directly.
     */
    public final void deleteFailedMessage(String clientMessageId) throws ProtocolException {
        Objects.requireNonNull(clientMessageId, "clientMessageId");
        requireActiveFor("Deleting failed messages");
        String targetId;
        try {
            targetId = MessageQuery.forConversation(conversationId).conversationId;
        } catch (IllegalArgumentException invalid) {
            throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "conversationId is invalid", invalid, 0);
        }
        ConversationSnapshot3 snapshot;
        long deviceId;
        String rootMessageId;
        synchronized (session.lock) {
            session.checkChat(this);
            if (!session.isReady()) {
                throw new ProtocolException(ErrorCode.CANCELLED, "Deleting failed messages requires a ready session");
            }
            SessionTask task = session.outgoingTasks.get(clientMessageId);
            if (task != null && !task.closed) {
                throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Outgoing message is still being sent");
            }
            snapshot = session.store.deleteOutgoingMessage(targetId, clientMessageId);
            if (task != null) {
                task.ready = true;
                session.outgoingTasks.remove(clientMessageId);
            }
            deviceId = session.sessionEpoch;
            rootMessageId = (String) ((User) session.account.target).userId;
        }
        session.events.dispatchTimeline(deviceId, session.clientId, rootMessageId, snapshot);
        onMessagesUpdated(snapshot);
    }

    /**
     * Same two-step check as recallMessage, but any sender is allowed and only status 3 is
     * refused. One deletion per message id may run at a time.
     */
    public final void deleteMessage(Message2 message, RemoveTaskCallback callback) throws ProtocolException {
        Objects.requireNonNull(message, "message");
        requireActiveFor("Deleting messages");
        if (!conversationId.equals(message.conversationId) || message.status == 3) {
            throw new ProtocolException(ErrorCode.INVALID_ARGUMENT,
                    "Only a confirmed visible message can be deleted");
        }
        String messageId = message.messageId;
        Objects.requireNonNull(conversationId, "conversationId");
        MessageQuery query = MessageQuery.forConversation(conversationId);
        CompatHelper.requireArgument(messageId, "mid");
        String targetId = query.conversationId;
        MessageAction action = new MessageAction(1, targetId, messageId);
        DeleteTask created;
        synchronized (session.lock) {
            session.checkChat(this);
            if (!session.isReady()) {
                throw new ProtocolException(ErrorCode.CANCELLED, "Deleting messages requires a ready session");
            }
            session.checkConversation(targetId);
            if (session.deleteTasks.containsKey(messageId)) {
                throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Message deletion is already in progress");
            }
            ConversationSnapshot3 timeline = session.store.getTimeline(targetId);
            Message2 confirmed = timeline == null ? null : timeline.findMessage(messageId);
            if (confirmed == null || confirmed.status == 3) {
                throw new ProtocolException(ErrorCode.INVALID_ARGUMENT,
                        "Only a confirmed visible message can be deleted");
            }
            created = new DeleteTask(session.sessionEpoch, session.account, action, callback);
            session.deleteTasks.put(messageId, created);
        }
        session.startDelete(created, created.action);
    }

    /**
     * Publishes a failed send (scope 6) or retry (scope 7) once, keeping the load flags, so the
     * chat screen can show why; the message itself is marked failed in the timeline.
     */
    public final void publishSendError(int scope, ProtocolException error) {
        synchronized (lock) {
            SearchSnapshot current = state;
            if (!current.active) return;
            state = deriveState(current.snapshot, current.pinned, current.loading,
                    current.hasNextPage, scope, error);
        }
        notifyListeners();
    }

    /**
     * Clears the forced and older load flags. A null snapshot keeps the current one.
     */
    public final void failLoad(int scope, ProtocolException error, ConversationSnapshot3 snapshot) {
        synchronized (lock) {
            SearchSnapshot current = state;
            if (!current.active) return;
            state = deriveState(snapshot != null ? snapshot : current.snapshot,
                    false, false, current.hasNextPage, scope, error);
        }
        notifyListeners();
    }

    /**
     * Does nothing when the task is gone or no longer preparing. The task is failed outside
     * session.lock.
     */
    public final void failVideoPreparation(String clientMessageId, boolean tooLarge) throws ProtocolException {
        Objects.requireNonNull(clientMessageId, "clientMessageId");
        requireActiveFor("Failing video preparation");
        SessionTask task;
        synchronized (session.lock) {
            session.checkChat(this);
            session.checkConversation(conversationId);
            task = session.outgoingTasks.get(clientMessageId);
            if (task == null || !session.isTaskActive(task) || !task.owner.preparing) return;
        }
        session.failTask(task, new ProtocolException(
                ErrorCode.INVALID_ARGUMENT,
                tooLarge ? "Prepared video exceeds the server limit" : "Video could not be prepared"
        ));
    }

    /**
     * Returns the first message whose sequence lies in (serverMaxId, serverBoundId], that is not
     * status 3 in the list or in the stored snapshot, and that the current user did not send. With
     * read 41 and last 45, sequences 42 to 45 qualify. Reads state, so lock must be held.
     */
    public final Message2 pickUnreadMessage(List<Message2> messages) {
        ConversationSnapshot3 snapshot = state.snapshot;
        for (Message2 item : messages) {
            Message2 current = snapshot == null ? null : snapshot.messageOverrides.get(item.messageId);
            if (current == null) current = snapshot == null ? null : snapshot.findMessage(item.messageId);
            if ((current == null || current.status != 3)
                    && CompatHelper.compareByLengthThenValue(
                    item.conversationSeq, serverMaxId) > 0
                    && CompatHelper.compareByLengthThenValue(
                    item.conversationSeq, serverBoundId) <= 0
                    && item.status != 3
                    && !currentUser.userId.equals(item.senderId)) return item;
        }
        return null;
    }

    public final String getConversationId() {
        return conversationId;
    }

    public final int getUnreadTotal() {
        synchronized (lock) {
            return unreadTotal;
        }
    }

    public final String getPendingMessageId() {
        synchronized (lock) {
            return pendingMessageId;
        }
    }

    public final SearchSnapshot getState() {
        synchronized (lock) {
            return state;
        }
    }

    /**
     * The id is validated before the lock is taken. Three outcomes: remember it while a load is
     * busy, align locally if it is loaded, or start a forced load around it.
     */
    public final void jumpToMessage(String messageId) throws ProtocolException {
        Objects.requireNonNull(messageId, "messageId");
        try {
            MessageQuery.aroundMessageId(conversationId, messageId);
        } catch (IllegalArgumentException invalid) {
            throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Message id is invalid", invalid, 0);
        }
        boolean request;
        boolean changed;
        synchronized (lock) {
            requireActiveChat("Jumping to a message");
            followLatest = true;
            SearchSnapshot current = state;
            ConversationSnapshot3 snapshot = current.snapshot;
            focusMessageId = messageId;
            // onLoadResult runs the pending jump once no load is in flight.
            if (current.pinned || current.loading || current.failed) {
                stickToBottom = false;
                pendingAnchorId = messageId;
                awaitingLatest = false;
                if (view != null) view.setEnabled(false);
                changed = false;
                request = false;
            } else if (snapshot != null && snapshot.findMessage(messageId) != null) {
                stickToBottom = false;
                pendingAnchorId = null;
                awaitingLatest = false;
                if (view != null) view.setEnabled(false);
                ++anchorOffset;
                state = newState(snapshot, false, false, false, state.hasNextPage,
                        true, 0, null, messageId);
                changed = true;
                request = false;
            } else {
                stickToBottom = false;
                pendingAnchorId = null;
                awaitingLatest = false;
                jumpMessageId = messageId;
                anchorMessageId = null;
                if (view != null) view.setEnabled(false);
                state = newState(snapshot, true, false, false, state.hasNextPage,
                        true, 0, null, null);
                changed = true;
                request = true;
            }
        }
        if (changed) notifyListeners();
        if (!request) return;
        ResponseCallback callback = new ResponseCallback(
                this, 4, true, false);
        Cancellable requestHandle = session.queryMessages(MessageQuery.aroundMessageId(conversationId, messageId), callback);
        synchronized (lock) {
            if (!state.active || !state.pinned) {
                requestHandle.cancel();
            } else {
                latestLoad = requestHandle;
            }
        }
    }

    public final void loadNewer() throws ProtocolException {
        synchronized (lock) {
            requireActiveChat("Loading newer messages");
            SearchSnapshot current = state;
            if (current.pinned || current.loading || current.failed
                    || !current.isEmptyComplete()) return;
            state = newState(current.snapshot, false, false, true,
                    current.hasNextPage, true, 0,
                    null, current.sourceId);
        }
        notifyListeners();
        ResponseCallback callback = new ResponseCallback(this, 3, false, true);
        Cancellable requestHandle = session.loadNewerMessages(conversationId, callback);
        boolean cancel;
        synchronized (lock) {
            // Here failed marks an outstanding newer load. It is set before the request, and the
            // handle is kept only while it is still set.
            cancel = !state.active || !state.failed;
            if (!cancel) newerLoad = requestHandle;
        }
        if (cancel) requestHandle.cancel();
    }

}

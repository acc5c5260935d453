/*
 * Keeps the observable state of one conversation page as an immutable ShareState, replaced under
 * the page lock with the previous version plus one. Mutators change the state inside the lock.
 * notifyListeners then snapshots each registered listener with the current state and posts it to
 * the main thread after the lock is released. User actions mark the page and delegate the work to
 * the owning ChatClient, which feeds results back through applyResult, setError and updateFlags.
 */
package app.chat2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import app.auth.DispatchTask;
import app.settings.ConversationSettingUpdate;
import app.ui.StateRenderer;

public final class ConversationPage implements AutoCloseable {
    public final Object lock = new Object();
    public final ChatClient owner;
    public final MainThreadExecutor dispatcher;
    public final LinkedHashMap listeners = new LinkedHashMap<>();
    public long sequence;
    public ShareState state;

    public ConversationPage(ChatClient chatClient, MainThreadExecutor callbackDispatcher) {
        // The first state is version 1 with no conversations, with loading and active set, every
        // other flag off and error kind 0.
        this.state = new ShareState(1L, Collections.emptyList(), true, false, false, false, true, false, false, 0, null);
        this.owner = (ChatClient) Objects.requireNonNull(chatClient, "owner");
        this.dispatcher = (MainThreadExecutor) Objects.requireNonNull(callbackDispatcher, "callbackDispatcher");
    }

    /**
     * A listener that is already registered is ignored. A new one gets the next sequence value and
     * is sent the state that is current at registration.
     */
    public final void addListener(StateRenderer listener) {
        Objects.requireNonNull(listener, "listener");
        long seq;
        ShareState current;
        synchronized (this.lock) {
            if (this.listeners.containsKey(listener)) {
                return;
            }
            seq = this.sequence + 1;
            this.sequence = seq;
            ListenerCursor cursor = new ListenerCursor(seq);
            this.listeners.put(listener, cursor);
            current = this.state;
        }
        this.dispatcher.runOnMainThread(new DispatchTask(this, listener, seq, current, 2));
    }

    /**
     * Example: a null snapshot with z true and no error keeps loading set, while a non-null
     * snapshot with z true sets refreshing instead. Error kind becomes 1 whenever an error is
     * given, and loadingMore is cleared.
     */
    public final void applyResult(HomeSnapshot snapshot, boolean z, boolean z2, boolean z3, ProtocolException error) {
        synchronized (this.lock) {
            if (!this.state.active) {
                return;
            }
            this.state = withState(snapshot == null ? Collections.emptyList() : snapshot.conversations, snapshot == null && z && error == null, snapshot != null && z, false, snapshot != null && snapshot.hasMore, true, z2, z3, error == null ? 0 : 1, error);
        }
        notifyListeners();
    }

    public final void changeState(Conversation conversation, ConversationSettingUpdate update, ErrorCallback listenerHolder) throws ProtocolException {
        this.owner.changeConversationState(this, findConversation(conversation, "Changing conversation state").conversationId, update, listenerHolder);
    }

    /**
     * Closing is idempotent through the owner's openPages map: only the first call detaches the
     * page. The stop-sync task is cancelled only after the owner's lock is released, and the page
     * then ends with a CANCELLED error.
     */
    @Override
    public final void close() {
        ChatClient chatClient = this.owner;
        Cancellable task;
        synchronized (chatClient.lock) {
            if (chatClient.openPages.remove(this) == null) {
                return;
            }
            PageSync pageSync = chatClient.pageSync;
            if (pageSync != null) {
                pageSync.pages.remove(this);
                // Stop syncing once the last page is gone
                if (chatClient.pageSync.pages.isEmpty()) {
                    task = chatClient.stopPageSync();
                } else {
                    task = null;
                }
            } else {
                task = null;
            }
        }
        if (task != null) {
            task.cancel();
        }
        closeWithError(new ProtocolException(ErrorCode.CANCELLED, "The conversation page closed"));
    }

    public final void closeWithError(ProtocolException error) {
        synchronized (this.lock) {
            if (!this.state.active) {
                return;
            }
            // Deactivating keeps the last conversations but clears every other flag, so later
            // actions fail requireActive.
            this.state = withState(this.state.conversations, false, false, false, false, false, false, false, 1, error);
        }
        notifyListeners();
    }

    /**
     * Returns the page's own instance with the same conversation id, not the argument. Throws
     * CANCELLED when the page is inactive or the id is not visible.
     */
    public final Conversation findConversation(Conversation conversation, String str) throws ProtocolException {
        Objects.requireNonNull(conversation, "conversation");
        synchronized (this.lock) {
            requireActive(str);
            for (Conversation visible : (List<Conversation>) this.state.conversations) {
                if (visible.conversationId.equals(conversation.conversationId)) {
                    return visible;
                }
            }
        }
        throw new ProtocolException(ErrorCode.CANCELLED, str.concat(" requires a visible conversation"));
    }

    public final void loadMore() throws ProtocolException {
        synchronized (this.lock) {
            requireActive("Loading more conversations");
            // When loading more is allowed, loadingMore is set and any error is cleared before the
            // owner is asked to load.
            if (this.state.canLoadMore()) {
                ShareState current = this.state;
                this.state = withState(current.conversations, false, false, true, current.hasMore, true, current.online, current.syncing, 0, null);
            } else {
                return;
            }
        }
        notifyListeners();
        this.owner.loadMoreConversations(this);
    }

    /**
     * Entries are copied under the lock and dispatched outside it, so each listener receives the
     * state current at copy time.
     */
    public final void notifyListeners() {
        ArrayList arrayList = new ArrayList<>();
        synchronized (this.lock) {
            for (Map.Entry entry : (Set<Map.Entry>) this.listeners.entrySet()) {
                arrayList.add(new ListenerEntry((StateRenderer) entry.getKey(), ((ListenerCursor) entry.getValue()).position, this.state));
            }
        }
        for (ListenerEntry entry : (ArrayList<ListenerEntry>) arrayList) {
            this.dispatcher.runOnMainThread(new DispatchTask(this, entry.listener, entry.sequence, entry.state, 2));
        }
    }

    public final void refresh() throws ProtocolException {
        synchronized (this.lock) {
            requireActive("Refreshing conversations");
            ShareState current = this.state;
            // A refresh is skipped while a refresh or load-more is already running. Otherwise
            // refreshing is set, and loading and the error are cleared.
            if (!current.refreshing && !current.loadingMore) {
                this.state = withState(current.conversations, false, true, false, current.hasMore, true, current.online, current.syncing, 0, null);
            } else {
                return;
            }
        }
        notifyListeners();
        this.owner.refreshConversations(this);
    }

    /**
     * Reads state without locking; the callers here call it while holding the page lock.
     */
    public final void requireActive(String str) throws ProtocolException {
        if (!this.state.active) {
            throw new ProtocolException(ErrorCode.CANCELLED, str.concat(" requires an active page"));
        }
    }

    public final void setError(ProtocolException error) {
        synchronized (this.lock) {
            ShareState current = this.state;
            if (!current.active) {
                return;
            }
            // A null error resets the error kind to 0; a non-null one sets kind 3. Either way
            // loading and loadingMore are cleared.
            this.state = withState(current.conversations, false, current.refreshing, false, current.hasMore, true, current.online, current.syncing, error == null ? 0 : 3, error);
        }
        notifyListeners();
    }

    /**
     * Call it under the page lock, since it reads the current version. Argument order: loading,
     * refreshing, loadingMore, hasMore, active, online, syncing, error kind, error.
     */
    public final ShareState withState(List list, boolean z, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, int i, ProtocolException error) {
        return new ShareState(this.state.version + 1L, list, z, z2, z3, z4, z5, z6, z7, i, error);
    }

    /**
     * Replaces only the online and syncing flags, keeping the list, the progress flags and the
     * error.
     */
    public final void updateFlags(boolean z, boolean z2) {
        synchronized (this.lock) {
            ShareState current = this.state;
            if (!current.active) {
                return;
            }
            this.state = withState(current.conversations, current.loading, current.refreshing, current.loadingMore, current.hasMore, true, z, z2, current.errorKind, current.error);
        }
        notifyListeners();
    }
}

/*
 * Runs one search query at a time against the owning ChatClient and pushes result pages to
 * listeners on the main thread. search bumps the generation and asks the owner to start, and the
 * owner answers through deliverResults or deliverError; answers whose generation no longer matches
 * are dropped. Conversation changes reach onSourceChanged, which may start refresh fetches ended
 * by applyResults or finishFetch, and changes arriving mid-load set refreshNeeded so one follow-up
 * fetch runs afterwards. State is guarded by lock, and callbacks and startFetch (which takes
 * owner.lock) run only after lock is released.
 */
package app.chat2;

import app.auth.DispatchTask;
import app.feedback.MultiplexedHandler;
import app.session.SessionTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class SearchSession implements AutoCloseable {
    public final ChatClient owner;
    public final MainThreadExecutor dispatcher;
    public final String cacheScopeKey;
    public final Object lock = new Object();
    /**
     * Insertion order fixes notification order; each value is the token from listenerSeq that the
     * listener's SyncTask carries.
     */
    public final LinkedHashMap<ResultHandler, Long> listeners = new LinkedHashMap<>();

    public boolean open = true;
    /**
     * Bumped by search, resetSession and close. Each async reply carries the generation it started
     * under and is ignored once the two differ.
     */
    public long generation;
    public long listenerSeq;
    public long revision;
    public String query;
    public ResultCallback3 callback;
    public SearchResults results;
    public boolean loadPending;
    public boolean refreshNeeded;
    public boolean exhausted;

    public SearchSession(ChatClient owner, MainThreadExecutor callbackDispatcher, String cacheScopeKey) {
        this.owner = Objects.requireNonNull(owner, "owner");
        this.dispatcher = Objects.requireNonNull(callbackDispatcher, "callbackDispatcher");
        this.cacheScopeKey = Objects.requireNonNull(cacheScopeKey, "cacheScopeKey");
    }

    /**
     * Linear scan matching the conversation id against each entry's userId; an empty list gives
     * false.
     */
    public static boolean containsName(String conversationId, List<SyncRequestKey> users) {
        for (var u : users) {
            if (conversationId.equals(u.userId)) return true;
        }
        return false;
    }

    /**
     * Null or empty values never match. Both sides are lowercased with Locale.ROOT, so "ann"
     * matches "JOANNA".
     */
    public static boolean containsIgnoreCase(String query, String value) {
        return value != null && !value.isEmpty() && value.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }
    public void addListener(ResultHandler listener) {
        Objects.requireNonNull(listener, "listener");
        long token, rev;
        SearchResults current;
        MultiplexedHandler request;
        synchronized (lock) {
            if (!open || listeners.containsKey(listener)) return;
            token = ++listenerSeq;
            listeners.put(listener, token);
            rev = revision;
            current = results;
            // Starts a catch-up refresh only when a page exists, a change was missed while nobody
            // listened, and neither the initial search nor a fetch is running.
            if (current != null && refreshNeeded && callback == null && !loadPending) {
                refreshNeeded = false;
                loadPending = true;
                request = new MultiplexedHandler(generation, query, 6);
            } else {
                request = null;
            }
        }
        // The newcomer gets the current page at once, tagged with the token and revision read
        // under the lock.
        if (current != null) {
            dispatcher.runOnMainThread(new SyncTask(this, listener, token, rev, current, 5));
        }
        startFetch(request);
    }

    /**
     * Unlike close, this keeps the listeners, so a new search can reuse the session.
     */
    public void resetSession() {
        synchronized (lock) {
            if (!open) return;
            generation++;
            callback = null;
            query = null;
            results = null;
            loadPending = false;
            refreshNeeded = false;
            exhausted = false;
            revision++;
        }
        owner.onSearchSessionReset(this);
    }

    @Override
    public void close() {
        synchronized (lock) {
            if (!open) return;
            open = false;
            generation++;
            callback = null;
            query = null;
            results = null;
            loadPending = false;
            refreshNeeded = false;
            exhausted = false;
            listeners.clear();
            revision++;
        }
        owner.onSearchSessionClosed(this);
    }
    /**
     * Callers must hold lock. Before the first page arrives, any change counts. After it, a
     * conversation is relevant if it appears in a result list, if its name, peer or last message
     * text contains the query, or if a limited list could have left it out.
     */
    public boolean isRelevant(Conversation source) {
        // && binds tighter, so this reads: a query is set, and either the initial search awaits
        // its page or a page exists.
        boolean searching = open && query != null && (callback != null && results == null || results != null);
        if (!searching) return false;
        var r = results;
        if (r == null) return true;
        String id = source.conversationId;
        if (containsName(id, r.friends) || containsName(id, r.messages) || containsName(id, r.groups) || containsName(id, r.conversations)) {
            return true;
        }
        var msg = source.lastMessage;
        if (msg != null && containsIgnoreCase(query, msg.text)) return true;
        if (containsIgnoreCase(query, source.name)) return true;
        var peer = source.peer;
        if (peer != null && (containsIgnoreCase(query, peer.nickname) || containsIgnoreCase(query, peer.username))) return true;
        if (r.conversationsLimited) return true;
        return source.type == 1 ? r.friendsLimited : r.groupsLimited;
    }
    public void deliverError(long generation, ProtocolException error) {
        ResultCallback3 listener;
        synchronized (lock) {
            // Reaches only a still-pending search callback, which is cleared so the error is
            // delivered once.
            if (!open || this.generation != generation || callback == null) return;
            listener = callback;
            callback = null;
            refreshNeeded = false;
        }
        dispatcher.runOnMainThread(new DispatchTask(this, generation, listener, error, 11));
    }

    /**
     * Ends a refresh fetch without new results, then starts any refresh deferred while it ran.
     */
    public void finishFetch(long generation) {
        MultiplexedHandler request;
        synchronized (lock) {
            if (!open || this.generation != generation || !loadPending) return;
            loadPending = false;
            request = takeFetchRequestLocked();
        }
        startFetch(request);
    }

    /**
     * Replaces the page with a refresh result and notifies every listener with the new revision.
     * It then chains a deferred refresh if one was requested meanwhile.
     */
    public void applyResults(long generation, SearchResults page) {
        long rev;
        MultiplexedHandler request;
        synchronized (lock) {
            if (!open || this.generation != generation || !loadPending) return;
            loadPending = false;
            results = page;
            rev = ++revision;
            request = takeFetchRequestLocked();
        }
        notifyListeners(rev, page);
        startFetch(request);
    }

    /**
     * Answers the search call. Listeners get the page, and the one-shot callback is consumed, so a
     * second reply for this generation is dropped.
     */
    public void deliverResults(long generation, SearchResults page) {
        long rev;
        ResultCallback3 listener;
        MultiplexedHandler request;
        synchronized (lock) {
            if (!open || this.generation != generation || callback == null) return;
            listener = callback;
            callback = null;
            results = page;
            rev = ++revision;
            request = takeFetchRequestLocked();
        }
        notifyListeners(rev, page);
        dispatcher.runOnMainThread(new DispatchTask(this, generation, listener, page, 12));
        startFetch(request);
    }

    public void notifyListeners(long rev, SearchResults page) {
        ArrayList<Map.Entry<ResultHandler, Long>> snapshot;
        synchronized (lock) {
            snapshot = new ArrayList<>(listeners.entrySet());
        }
        for (var e : snapshot) {
            dispatcher.runOnMainThread(new SyncTask(this, e.getKey(), e.getValue(), rev, page, 5));
        }
    }

    public void removeListener(ResultHandler listener) {
        synchronized (lock) {
            listeners.remove(listener);
        }
    }
    public void maybeFetch() {
        MultiplexedHandler request;
        synchronized (lock) {
            if (!open || exhausted || query == null) return;
            // With nobody listening, the change is only remembered, and addListener starts the
            // fetch later.
            if (listeners.isEmpty()) {
                if (callback != null || results != null) refreshNeeded = true;
                return;
            }
            // A load is already running, so takeFetchRequestLocked runs one follow-up when it
            // ends.
            if (callback != null || loadPending) {
                refreshNeeded = true;
                return;
            }
            if (results == null) return;
            loadPending = true;
            request = new MultiplexedHandler(generation, query, 6);
        }
        startFetch(request);
    }
    public void onSourceChanged(Conversation conversation) {
        boolean relevant;
        synchronized (lock) {
            relevant = isRelevant(conversation);
        }
        if (relevant) maybeFetch();
    }

    public void search(String query, ResultCallback3 callback) throws ProtocolException {
        Objects.requireNonNull(query, "query");
        String trimmed = query.trim();
        // Counts code points, so an emoji made of a surrogate pair counts as one: "hi 😀" is 4, not
        // 5.
        int chars = trimmed.isEmpty() ? 0 : trimmed.codePointCount(0, trimmed.length());
        if (chars == 0 || chars > 80) {
            throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Search query must contain 1 to 80 characters");
        }
        long token;
        synchronized (lock) {
            if (!open) throw new ProtocolException(ErrorCode.CANCELLED, "Search session is closed");
            // The new generation makes replies still in flight for earlier searches stale.
            token = ++generation;
            this.callback = callback;
            this.query = trimmed;
            results = null;
            loadPending = false;
            exhausted = false;
            refreshNeeded = false;
            revision++;
        }
        owner.startSearch(this, token, trimmed);
    }

    /**
     * The request's timeOffset carries the generation and its target carries the query. A
     * SearchRequest is registered only if the owner tracks this session with no request open, is
     * in state 6 and has an active session. Otherwise finishFetch clears loadPending at once.
     */
    public void startFetch(MultiplexedHandler request) {
        if (request == null) return;
        long fetchGeneration = request.timeOffset;
        String fetchQuery = (String) request.target;
        SearchRequest pending;
        boolean rejected;
        synchronized (owner.lock) {
            if (!owner.searchRequests.containsKey(this)) return;
            SessionTask session;
            // Only one request per search session; the client must be in state 6 with an active session.
            if (owner.searchRequests.get(this) == null && owner.state == 6 && (session = owner.activeSession) != null) {
                pending = new SearchRequest(owner.transport, session, this, fetchGeneration, fetchQuery, true);
                owner.searchRequests.put(this, pending);
                rejected = false;
            } else {
                pending = null;
                rejected = true;
            }
        }
        if (rejected) {
            finishFetch(fetchGeneration);
        } else {
            owner.sendSearchRequest(pending, pending.payload);
        }
    }

    // Caller holds the lock.
    public MultiplexedHandler takeFetchRequestLocked() {
        // Decides whether a deferred refresh runs now. With no listeners, refreshNeeded is kept
        // for addListener; without a page or query, it is dropped. Otherwise loadPending is set
        // and a request is returned.
        if (exhausted) {
            refreshNeeded = false;
            return null;
        }
        if (!refreshNeeded) return null;
        if (results == null || query == null) {
            refreshNeeded = false;
            return null;
        }
        if (listeners.isEmpty()) return null;
        refreshNeeded = false;
        loadPending = true;
        return new MultiplexedHandler(generation, query, 6);
    }

    /**
     * Ends the session for good and hands the error to a still-pending search callback. The
     * generation is left unchanged, and the owner is not told.
     */
    public void closeWithError(ProtocolException error) {
        ResultCallback3 listener;
        synchronized (lock) {
            if (!open) return;
            open = false;
            listener = callback;
            callback = null;
            query = null;
            results = null;
            loadPending = false;
            refreshNeeded = false;
            listeners.clear();
            revision++;
        }
        if (listener != null) dispatcher.runOnMainThread(new ListenerTask(1, error, listener));
    }
}

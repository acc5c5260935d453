package app.chat2;

import android.content.SharedPreferences;

import app.auth.ImAuthProvider;
import app.auth.LoginCallback2;
import app.auth.ResponseFrame;
import app.auth.User;
import app.chat.RealtimeProtocol;
import app.image.MultiTypeHandler;
import app.session.SessionTask;
import app.ui.PendingAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The IM client behind ImFacade: one object holding the connection and auth state machine, the
 * home snapshot, the open sessions and the registry of requests in flight. Everything mutable is
 * guarded by lock (also readable as stateLock); listeners and network calls run outside it.
 *
 * <p>Connection states: 0 signed out, 3 waiting to retry (the cached login is kept), 4 fetching an
 * auth session, 5 connecting and syncing the home snapshot, 6 ready, 7 failed (login dropped).
 * Each connect attempt gets a new generation; results of an older generation are dropped.
 */
public final class ChatClient {
    /** Delays of the reconnect backoff in state 3, by attempt. */
    private static final long[] RECONNECT_DELAYS_MILLIS = {1_000L, 2_000L, 4_000L};

    public final Object lock = new Object();
    public final Object stateLock = lock;
    public final String baseUrl;
    /** The server URL as the storage scope and caches name it. */
    public final String clientId;
    public final ImAuthProvider authProvider;
    public final SyncRunner homeSync;
    public final ConversationStore timelines;
    public final AuthRequestManager authRequests;
    /** Runs REST requests on the SDK executor (ChatSdkDispatcher kind 20). */
    public final ChatSdkDispatcher http;
    public final ChatRequestBuilder requests;
    public final Transport transport;
    public final MainThreadExecutor mainThread = MainThreadExecutor.mainThread;
    public final MainThreadExecutor callbacks = MainThreadExecutor.mainThread;
    public final TaskQueue taskQueue = new TaskQueue(this);
    public final TaskQueue scheduler = taskQueue;
    public final TaskQueue sync = taskQueue;

    // ---- connection and auth state ----
    public long generation;
    public int state;
    public boolean started;
    /** The auth session being connected (state 5). */
    public SessionTask pendingTask;
    /** The auth session of the ready connection (state 6). */
    public SessionTask activeSession;
    /** The signed-in user, kept across reconnects until the login is dropped. */
    public User cachedLogin;
    /** The user a restore was asked for, before the first connect succeeds. */
    public User requestedUser;
    public ProtocolException lastError;
    public long lastSessionId = -1L;
    public boolean resumeInProgress;
    public boolean resumeRequested;
    public long resumeDelay;
    public boolean pendingConnection;
    public boolean timedOut;
    public long pendingTimeout;
    public long pendingRevision = -1L;
    public int retryCount;
    public boolean needsReload;
    public boolean pendingOpen;
    public boolean pendingRefresh;
    public long pendingCursor;
    public boolean syncPending;
    public boolean flushing;
    public int pendingSendCount;
    public int pendingAckCount;
    public String wsUrl;
    public Cancellable reconnectTimer;

    // ---- network ----
    public boolean networkAvailable = true;
    public boolean networkLost;
    public long networkEpoch;
    public int reconnectAttempts;
    public boolean reconnectScheduled;

    // ---- home refreshes ----
    public long requestTimestamp;
    public final AtomicLong requestCounter = new AtomicLong();
    public final ArrayList<ErrorCallback> pendingQueue = new ArrayList<>();
    public int refreshAttempts;
    public boolean forceRefresh;
    public boolean fetchInFlight;
    public final ArrayList<RequestState> deferredQueue = new ArrayList<>();
    public RequestState currentRange;
    /** Local time at which the snapshot last applied was requested. */
    public long syncedAt;
    public int tokenRetryCount;
    public boolean tokenRefreshing;

    // ---- change batches waiting for a fresh auth session ----
    public ChangeAccumulator activeAccumulator;
    public long activeRevision;
    public boolean awaitingFullSync;
    public final ArrayList<ErrorCallback> queuedTasks = new ArrayList<>();
    public int retryAttempts;

    // ---- user ----
    /** One holder read under several names by the session classes. */
    public final UserSlot account = new UserSlot();
    public final UserSlot currentUser = account;
    public final UserSlot auth = account;
    public final UserSlot accountState = account;
    public final UserSlot currentReply = account;
    public String userId;
    public String currentUserId;
    public UserProfile currentProfile;

    // ---- home snapshot ----
    public final HomeCache homeCache = new HomeCache();
    public final HomeCache readPositionTracker = homeCache;
    public final HomeCache homeStore = homeCache;
    public final HomeCache snapshotStore = homeCache;
    public final HomeCache unreadTracker = homeCache;
    public final HomeView homeView = new HomeView(this);
    /** Timelines of the open chats, by conversation id. */
    public final TimelineStore store = new TimelineStore();
    public UnreadCounts lastUnread;
    public boolean unreadPublished;

    // ---- parts ----
    public final StateRestorer stateRestorer = new StateRestorer(this);
    public final TokenRefresher tokenRefresher = new TokenRefresher(this);
    public final TokenRefresher requestTracker = tokenRefresher;
    public final Credentials credentials = new Credentials(this);
    public final Connection connection;
    public final Connection activeConnection;
    public final Notifier notifier = new Notifier(this);
    public ConnectionObserver connectionObserver;

    // ---- listeners and waiters ----
    public final ArrayList<ErrorCallback> pendingCallbacks = new ArrayList<>();
    public final ArrayList<ErrorCallback> queued = pendingCallbacks;
    public final LinkedHashSet<UnreadCountListener> unreadListeners = new LinkedHashSet<>();
    public final LinkedHashSet<PendingAction> connectionListeners = new LinkedHashSet<>();
    public final HashMap<String, Object> inFlight = new HashMap<>();
    public final HashMap<String, Object> knownPeers = new HashMap<>();
    public final HashMap<String, Object> cacheTracker = knownPeers;
    public final HashMap<String, Object> outgoing = new HashMap<>();

    // ---- open sessions ----
    public ConversationSession activeChat;
    public final IdentityHashMap<ConversationPage, Object> openPages = new IdentityHashMap<>();
    public final IdentityHashMap<FriendProfileSession, Object> friendSessions = new IdentityHashMap<>();
    public final IdentityHashMap<GroupProfileSession, Object> groupSessions = new IdentityHashMap<>();
    public final IdentityHashMap<ForwardSession, Object> forwardSessions = new IdentityHashMap<>();
    public final IdentityHashMap<SearchSession, Object> searchRequests = new IdentityHashMap<>();
    public final IdentityHashMap<MemberDirectory, Object> directoryRequests = new IdentityHashMap<>();
    public final IdentityHashMap<Object, Object> operationsByOwner = new IdentityHashMap<>();
    public final IdentityHashMap<ShareSession, Object> shareJobs = new IdentityHashMap<>();
    public final IdentityHashMap<MessageSearchSession, Object> messageSearches = new IdentityHashMap<>();

    // ---- configuration set by ImFacade ----
    public Object mediaResolver;
    public Object vibrationHandler;
    public Object draftStore;
    public ChatSdkDispatcher readCheckpoints;
    public Object contextHolder;
    public Object callSession;

    public ChatClient(String baseUrl, ImAuthProvider authProvider, SyncRunner homeSync, ConversationStore timelines) {
        this.baseUrl = Objects.requireNonNull(baseUrl, "baseUrl");
        this.clientId = baseUrl;
        this.authProvider = Objects.requireNonNull(authProvider, "authProvider");
        this.homeSync = Objects.requireNonNull(homeSync, "homeSync");
        this.timelines = Objects.requireNonNull(timelines, "timelines");
        this.authRequests = new AuthRequestManager(authProvider);
        this.http = new ChatSdkDispatcher(20);
        this.requests = new ChatRequestBuilder(0);
        this.transport = new Transport(this);
        this.connection = new Connection(this);
        this.activeConnection = connection;
        this.wsUrl = null;
    }

    // ------------------------------------------------------------------ configuration

    /** An explicit WebSocket URL, or null to derive it from the server URL (ws(s)://…/ws). */
    public void setWebSocketUrl(String url) {
        synchronized (lock) {
            this.wsUrl = url;
        }
    }

    public void setMediaResolver(Object resolver) {
        this.mediaResolver = resolver;
    }

    /** The haptic tick played for incoming messages (MultiplexedHandler 5, or no-op callbacks). */
    public void setVibrationHandler(Object handler) {
        this.vibrationHandler = handler;
    }

    public void setDraftStore(Object store) {
        this.draftStore = store;
    }

    public void setReadCheckpointStore(ChatSdkDispatcher store) {
        this.readCheckpoints = store;
    }

    public void setCallSession(Object session) {
        this.callSession = session;
    }

    /** The socket URL the transport connects to. */
    public String socketUrl() throws ProtocolException {
        String explicit;
        synchronized (lock) {
            explicit = wsUrl;
        }
        return RealtimeProtocol.resolveSocketUrl(baseUrl, explicit);
    }

    // ------------------------------------------------------------------ facade

    public String getCurrentUserId() {
        synchronized (lock) {
            return userId;
        }
    }

    /** The signed-in user's summary, or null when nobody is signed in. */
    public User getSettings() {
        synchronized (lock) {
            return cachedLogin != null ? cachedLogin : requestedUser;
        }
    }

    /** Media limits are only known once the home snapshot arrived; the configuration revision is. */
    public long getMediaLimits() throws ProtocolException {
        HomeSnapshot home = homeCache.load();
        if (home == null) {
            throw new ProtocolException(ErrorCode.NOT_LOGGED_IN, "Media limits are not loaded yet");
        }
        return home.configurationRevision;
    }

    /** The byte limit the server allows for one attachment of this type. */
    public long getMediaLimit(MessageType type) throws ProtocolException {
        HomeSnapshot home = homeCache.load();
        if (home == null) {
            throw new ProtocolException(ErrorCode.NOT_LOGGED_IN, "Media limits are not loaded yet");
        }
        MediaLimit limit = (MediaLimit) ((Map) ((ChatSdkDispatcher) (Object) home.callRef).target).get(type);
        if (limit == null) {
            throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Unsupported media type");
        }
        return limit.maxBytes;
    }

    public long maxSizeFor(MessageType type) throws ProtocolException {
        return getMediaLimit(type);
    }

    /** Longest voice message in milliseconds. */
    public long maxVoiceDuration() throws ProtocolException {
        HomeSnapshot home = homeCache.load();
        if (home == null) {
            throw new ProtocolException(ErrorCode.NOT_LOGGED_IN, "Media limits are not loaded yet");
        }
        return ((MediaLimit) ((Map) ((ChatSdkDispatcher) (Object) home.callRef).target).get(MessageType.VOICE)).maxDurationMs;
    }

    public boolean hasCapability(String key) {
        HomeSnapshot home = homeCache.load();
        return home != null && Boolean.TRUE.equals(home.capabilities.get(key));
    }

    public boolean isConnected() {
        synchronized (lock) {
            return state == 6;
        }
    }

    public boolean isReady() {
        synchronized (lock) {
            return state == 6 && activeSession != null;
        }
    }

    public Conversation findConversation(String conversationId) {
        HomeSnapshot home = homeCache.load();
        return home == null ? null : home.findConversation(conversationId);
    }

    public ChatMember findUser(String id) {
        synchronized (lock) {
            Object peer = knownPeers.get(id);
            return peer instanceof ChatMember ? (ChatMember) peer : null;
        }
    }

    public Conversation getConversation(String conversationId) {
        HomeSnapshot home = homeCache.load();
        return home == null ? null : home.findConversation(conversationId);
    }

    public void addListener(UnreadCountListener listener) {
        UnreadCounts counts;
        synchronized (lock) {
            unreadListeners.add(listener);
            counts = lastUnread;
        }
        // A listener added late still hears the current totals.
        if (counts != null) {
            mainThread.runOnMainThread(new ListenerTask(listener, counts));
        }
    }

    public void removeListener(UnreadCountListener listener) {
        synchronized (lock) {
            unreadListeners.remove(listener);
        }
    }

    public void addConnectionListener(PendingAction listener) {
        synchronized (lock) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(PendingAction listener) {
        synchronized (lock) {
            connectionListeners.remove(listener);
        }
    }

    // ------------------------------------------------------------------ openers

    /** The conversation list: a page that follows the home snapshot until it is closed. */
    public ConversationPage openConversationPage() {
        ConversationPage page = new ConversationPage(this, mainThread);
        HomeSnapshot home;
        int current;
        synchronized (lock) {
            openPages.put(page, Boolean.TRUE);
            home = homeCache.load();
            current = state;
        }
        page.applyResult(home, current != 6, current == 6, current == 5, null);
        return page;
    }

    /** The friend directory (MemberDirectory kind 1). */
    public MemberDirectory openContacts() throws ProtocolException {
        return openDirectory(1, null);
    }

    /** The joined groups (MemberDirectory kind 2). */
    public MemberDirectory openGroups() throws ProtocolException {
        return openDirectory(2, null);
    }

    /** The members of one group (MemberDirectory kind 3). */
    public MemberDirectory openGroupMembers(String groupId) throws ProtocolException {
        checkGroupId(groupId);
        return openDirectory(3, groupId);
    }

    public MemberDirectory openDirectory(int kind, String groupId) {
        MemberDirectory directory = new MemberDirectory(this, mainThread, kind, groupId);
        synchronized (lock) {
            directoryRequests.put(directory, null);
        }
        return directory;
    }

    public FriendProfileSession openUserProfile(String id, ConversationProfile profile, boolean refresh) {
        FriendProfileSession session = new FriendProfileSession(this, mainThread, id, profile);
        synchronized (lock) {
            friendSessions.put(session, Boolean.valueOf(refresh));
        }
        return session;
    }

    public FriendRequestCenter openFriendRequests() {
        FriendRequestCenter center = new FriendRequestCenter(this, mainThread);
        synchronized (lock) {
            operationsByOwner.put(center, new ArrayList<PendingOperation>());
        }
        return center;
    }

    public GroupProfileSession openGroupInfo(String groupId) throws ProtocolException {
        checkGroupId(groupId);
        GroupProfileSession session = new GroupProfileSession(this, mainThread, groupId);
        synchronized (lock) {
            groupSessions.put(session, Boolean.TRUE);
        }
        return session;
    }

    /** Unified search over contacts, groups and messages; results are cached per user. */
    public SearchSession openSearch() {
        String scope;
        synchronized (lock) {
            scope = userId == null ? baseUrl : baseUrl + "\u0000" + userId;
        }
        SearchSession session = new SearchSession(this, mainThread, scope);
        synchronized (lock) {
            searchRequests.put(session, null);
        }
        return session;
    }

    public MessageSearchSession searchMessages(String conversationId) throws ProtocolException {
        checkConversation(conversationId);
        MessageSearchSession session = new MessageSearchSession(this, mainThread, conversationId);
        synchronized (lock) {
            messageSearches.put(session, Boolean.TRUE);
        }
        return session;
    }

    /** Group ids are 1 to 128 characters without surrounding whitespace. */
    public static void checkGroupId(String groupId) throws ProtocolException {
        if (groupId == null || groupId.isEmpty() || groupId.length() > 128 || !groupId.equals(groupId.trim())) {
            throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Invalid group id");
        }
    }

    /** Conversation ids are 1 to 512 characters without surrounding whitespace. */
    public void checkConversation(String conversationId) throws ProtocolException {
        if (conversationId == null || conversationId.isEmpty() || conversationId.length() > 512
                || !conversationId.equals(conversationId.trim())) {
            throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Invalid conversation id");
        }
    }

    // ------------------------------------------------------------------ login and connection

    /**
     * Signs the client in as user and connects. The callback hears null once the connection for
     * this user is ready, or the error that ended the attempt.
     */
    public void restoreSession(User user, ErrorCallback callback) {
        Objects.requireNonNull(user, "user");
        boolean ready;
        long next;
        synchronized (lock) {
            ready = state == 6 && cachedLogin != null && cachedLogin.userId.equals(user.userId);
            if (ready) {
                next = -1L;
            } else {
                if (cachedLogin != null && !cachedLogin.userId.equals(user.userId)) {
                    dropLoginLocked();
                }
                requestedUser = user;
                setUserLocked(user);
                pendingCallbacks.add(callback);
                next = beginConnectLocked();
            }
        }
        if (ready) {
            mainThread.runOnMainThread(new ErrorTask2(callback, null));
            return;
        }
        startAuth(next, user.userId);
    }

    /** Replaces the signed-in user's summary (after a profile edit) and republishes it. */
    public void updateCurrentUser(User user, ErrorCallback callback) {
        Objects.requireNonNull(user, "user");
        ConversationSession chat;
        ProtocolException error = null;
        synchronized (lock) {
            if (cachedLogin == null || !cachedLogin.userId.equals(user.userId)) {
                error = new ProtocolException(ErrorCode.USER_CHANGED, "The signed-in user changed");
                chat = null;
            } else {
                cachedLogin = user;
                setUserLocked(user);
                if (activeSession != null) {
                    activeSession = new SessionTask(user, (String) activeSession.argument, activeSession.serial);
                }
                chat = activeChat;
            }
        }
        if (chat != null) {
            chat.updateUser(user);
        }
        notifyStateChanged();
        mainThread.runOnMainThread(new ErrorTask2(callback, error));
    }

    /**
     * Connects or resumes. The callback hears null at once when the connection is ready, waits
     * while it is being set up, and hears NOT_LOGGED_IN when nobody is signed in.
     */
    public void dispatchRequest(LoginCallback2 callback) {
        long next = -1L;
        String user = null;
        ProtocolException error = null;
        boolean ready = false;
        synchronized (lock) {
            switch (state) {
                case 6:
                    ready = true;
                    break;
                case 4:
                case 5:
                    pendingCallbacks.add(callback);
                    break;
                default: {
                    User login = cachedLogin != null ? cachedLogin : requestedUser;
                    if (login == null) {
                        error = new ProtocolException(ErrorCode.NOT_LOGGED_IN, "No user is signed in");
                    } else {
                        pendingCallbacks.add(callback);
                        next = beginConnectLocked();
                        user = login.userId;
                    }
                }
            }
        }
        if (ready || error != null) {
            mainThread.runOnMainThread(new ErrorTask2(callback, error));
        } else if (next >= 0) {
            startAuth(next, user);
        }
    }

    /** Drops the session and every cache; listeners stay registered. */
    public void reset() {
        ArrayList<ErrorCallback> waiting;
        long next;
        synchronized (lock) {
            next = ++generation;
            state = 0;
            dropLoginLocked();
            requestedUser = null;
            setUserLocked(null);
            waiting = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
            cancelTimers();
        }
        authRequests.advanceGeneration(next);
        transport.manager.advanceGeneration(next);
        homeSync.observeRevision(next);
        notifyHomeChanged();
        notifyStateChanged();
        completeCallbacks(next, waiting, cancelledError());
    }

    /** Caller holds lock. Starts a new generation in state 4 and returns it. */
    public long beginConnectLocked() {
        long next = ++generation;
        state = 4;
        pendingTask = null;
        lastError = null;
        retryCount = 0;
        cancelTimers();
        return next;
    }

    /** Asks the provider for an auth session for generation next. */
    public void startAuth(long next, String user) {
        homeSync.observeRevision(next);
        authRequests.advanceGeneration(next);
        transport.manager.advanceGeneration(next);
        authRequests.requestAuth(next, user, new ConnectionCallback(this, next));
    }

    /** Caller holds lock. Forgets the login, its home snapshot and every cache. */
    public void dropLoginLocked() {
        cachedLogin = null;
        activeSession = null;
        pendingTask = null;
        homeCache.reference.set(null);
        lastUnread = null;
        knownPeers.clear();
        outgoing.clear();
        inFlight.clear();
        store.clear();
        currentProfile = null;
    }

    /** Caller holds lock. Publishes the user under every name the session classes read. */
    public void setUserLocked(User user) {
        account.set(user);
        userId = user == null ? null : user.userId;
        currentUserId = userId;
    }

    /** The auth session arrived for generation gen: remember its user for the storage scope. */
    public void onSessionReady(long gen, SessionTask session) {
        synchronized (lock) {
            if (generation != gen) {
                return;
            }
            User user = (User) session.target;
            setUserLocked(user);
        }
    }

    /** Called on every failure path: stops the reconnect timer. Caller holds lock. */
    public void cancelTimers() {
        Cancellable timer = reconnectTimer;
        reconnectTimer = null;
        reconnectScheduled = false;
        if (timer != null) {
            timer.cancel();
        }
    }

    /** Completes waiting callers on the main thread, each with the same error or null. */
    public void completeCallbacks(long gen, ArrayList callbacksToRun, ProtocolException error) {
        for (Object callback : callbacksToRun) {
            mainThread.runOnMainThread(new ErrorTask2((ErrorCallback) callback, error));
        }
    }

    public void failQueued(long gen, ArrayList tasks, ProtocolException error) {
        completeCallbacks(gen, tasks, error);
    }

    public static ArrayList callbacksOf(ErrorCallback callback) {
        ArrayList list = new ArrayList<>(1);
        if (callback != null) {
            list.add(callback);
        }
        return list;
    }

    /** Turns any failure into a ProtocolException, keeping one that already is. */
    public static ProtocolException toProtocolException(Throwable error) {
        if (error instanceof ProtocolException) {
            return (ProtocolException) error;
        }
        return new ProtocolException(ErrorCode.AUTH_FAILED, "Auth session request failed", error, 0);
    }

    public static ProtocolException toProtocolError(Throwable error) {
        if (error instanceof ProtocolException) {
            return (ProtocolException) error;
        }
        return new ProtocolException(ErrorCode.NETWORK_ERROR, "Request failed", error, 0);
    }

    /** The error waiting callers get while a retry is pending. */
    public static ProtocolException retryPendingError() {
        return new ProtocolException(ErrorCode.NETWORK_ERROR, "Connection lost; retrying");
    }

    public static ProtocolException cancelledError() {
        return new ProtocolException(ErrorCode.CANCELLED, "The request was cancelled");
    }

    public static ProtocolException unavailableError() {
        return new ProtocolException(ErrorCode.NOT_LOGGED_IN, "The chat connection is not ready");
    }

    public static ErrorCallback wrapCallback(ErrorCallback callback) {
        return callback;
    }

    // ------------------------------------------------------------------ first home sync (SendCallback)

    /** Local time at which a request answered after latencyMillis was sent. */
    public long timeoutFor(long latencyMillis) {
        return System.currentTimeMillis() - Math.max(0L, latencyMillis);
    }

    public long resolveOffset(long latencyMillis) {
        return timeoutFor(latencyMillis);
    }

    /** Caller holds lock. Records when the snapshot being applied was requested. */
    public void applyTimeout(long sentAt) {
        if (sentAt > syncedAt) {
            syncedAt = sentAt;
        }
    }

    public void applyOffset(long sentAt) {
        applyTimeout(sentAt);
    }

    /**
     * Caller holds lock. Merges a fetched snapshot into the cached one: conversations that
     * realtime events changed after the request was sent (updatedAt past sentAt) keep their newer
     * local copy.
     */
    public ForwardResult forwardResult(HomeSnapshot fetched, long sentAt) {
        HomeSnapshot current = homeCache.load();
        HomeSnapshot merged = fetched;
        if (current != null && sentAt > 0L) {
            for (Conversation local : current.conversations) {
                if (local.updatedAt > sentAt) {
                    try {
                        merged = merged.upsertConversation(local);
                    } catch (ProtocolException ignored) {
                        // A local row the snapshot cannot take is dropped; the server's copy stays.
                    }
                }
            }
        }
        boolean changed = current == null || !sameSnapshot(current, merged);
        homeCache.reference.set(merged);
        return new ForwardResult(merged, changed);
    }

    public ForwardResult mergeSnapshot(HomeSnapshot fetched, long sentAt) {
        return forwardResult(fetched, sentAt);
    }

    public static boolean sameSnapshot(HomeSnapshot a, HomeSnapshot b) {
        return a == b || (a.unreadMessages == b.unreadMessages && a.unreadNotices == b.unreadNotices
                && a.configurationRevision == b.configurationRevision
                && a.conversations.equals(b.conversations) && a.hasMore == b.hasMore
                && Objects.equals(a.nextCursor, b.nextCursor));
    }

    /**
     * Caller holds lock. The snapshot to keep for user, and the user's cached profile when one is
     * known (first = snapshot, second = profile or null).
     */
    public CacheStore cacheSnapshot(long sentAt, String user, HomeSnapshot snapshot) {
        UserProfile profile = currentProfile != null && currentProfile.userId.equals(user) ? currentProfile : null;
        return new CacheStore(snapshot, profile);
    }

    /** The cursor of the next conversation page when the snapshot is not complete. */
    public String resolveNextToken(HomeSnapshot snapshot) {
        return snapshot.hasMore ? snapshot.nextCursor : null;
    }

    /** Saves the confirmed snapshot to the disk cache of this user. */
    public void applyConfirmed(long gen, String user, HomeSnapshot snapshot) {
        homeSync.saveSnapshot(gen, baseUrl, user, snapshot);
    }

    /** Caller holds lock. The unread totals to announce, or an empty list when unchanged. */
    public ArrayList buildChanges(UnreadCounts counts, boolean force) {
        return collectUnreadEvents(counts, force);
    }

    public ArrayList collectUnreadEvents(UnreadCounts counts, boolean force) {
        ArrayList events = new ArrayList<>();
        boolean changed = lastUnread == null || lastUnread.messages != counts.messages
                || lastUnread.notices != counts.notices;
        lastUnread = counts;
        if (changed || force) {
            for (UnreadCountListener listener : unreadListeners) {
                events.add(new ListenerTask(listener, counts));
            }
        }
        return events;
    }

    public void notifyQueued(ArrayList events) {
        dispatchEvents(events);
    }

    /** Runs the listener tasks collected under the lock on the main thread. */
    public void dispatchEvents(ArrayList events) {
        for (Object event : events) {
            mainThread.runOnMainThread((Runnable) event);
        }
    }

    /** Sends the refreshes that were held back while syncing. */
    public void flushPending() {
        PendingRefresh refresh = null;
        synchronized (lock) {
            if (state == 6 && pendingRefresh) {
                pendingRefresh = false;
                refresh = new PendingRefresh(generation, pendingCursor, activeSession);
            }
        }
        if (refresh != null) {
            applyRefresh(refresh);
        }
    }

    /** Forgets the change batch that waited for the connection. */
    public void clearPending() {
        synchronized (lock) {
            retryAttempts = 0;
        }
    }

    /** Tells connection listeners about the new state. */
    public void publishState() {
        notifyStateChanged();
    }

    /** Caller holds lock. A conversation-list refresh to send now the sync is done. */
    public PendingRefresh queueRefresh(long gen, long cursor) {
        pendingRefresh = false;
        return new PendingRefresh(gen, cursor, activeSession);
    }

    /** Refreshes the home snapshot for a refresh that was asked for during the sync. */
    public void applyRefresh(PendingRefresh refresh) {
        refreshHome(refresh.generation, refresh.session, null);
    }

    public void flushListeners() {
        notifyHomeChanged();
    }

    /** Loads the next conversation page with cursor and merges it into the home snapshot. */
    public void fetchToken(String cursor, SessionCallback listener) {
        SessionTask session;
        long gen;
        synchronized (lock) {
            if (state != 6 || activeSession == null) {
                return;
            }
            session = activeSession;
            gen = generation;
        }
        http.submitRequest(baseUrl, session, "GET",
                "/app/sdk/conversations?cursor=" + ChatRequestBuilder.urlEncode(cursor),
                null, "conversation page", new MultiTypeHandler(19), new PageMerge(this, gen, listener));
    }

    /** Ends one state transition: the open chat and pages see the current snapshot. */
    public void finishUpdate() {
        notifyHomeChanged();
    }

    /** Caller holds lock. Ends the change batch and pending refreshes of the last session. */
    public void resetSession() {
        activeAccumulator = null;
        awaitingFullSync = false;
        pendingRefresh = false;
        pendingQueue.clear();
        fetchInFlight = false;
        deferredQueue.clear();
    }

    /** Fails what waited for a session that is gone. */
    public void dispatchQueued() {
        ArrayList<ErrorCallback> waiting;
        synchronized (lock) {
            waiting = new ArrayList<>(pendingQueue);
            pendingQueue.clear();
        }
        completeCallbacks(generation, waiting, cancelledError());
    }

    /** Queues an open of the conversation list for after the sync; see prepareRefresh. */
    public ChangeAccumulator openConversation(long gen, String user, boolean changed, boolean needsRefresh,
            PendingOperation operation, ChannelState channel, app.chat2.SessionTask task, CallRequest call) {
        return prepareRefresh(gen, user, changed, needsRefresh, operation, channel, task, call);
    }

    /**
     * Caller holds lock. Adds work to the batch that waits for a fresh auth session. Returns the
     * batch when a new one was started (the caller then sends it), or null when one is already
     * waiting.
     */
    public ChangeAccumulator prepareRefresh(long gen, String user, boolean changed, boolean needsRefresh,
            PendingOperation operation, ChannelState channel, app.chat2.SessionTask task, CallRequest call) {
        ChangeAccumulator batch = activeAccumulator;
        boolean fresh = batch == null || activeRevision != gen;
        if (fresh) {
            batch = new ChangeAccumulator(gen, user);
            activeAccumulator = batch;
            activeRevision = gen;
        }
        if (needsRefresh) {
            awaitingFullSync = true;
        }
        ChangeAccumulator.merge(batch, changed, needsRefresh, operation, channel, task, call);
        return fresh ? batch : null;
    }

    /** Caller holds lock. The same, for a retry after the server rejected the token. */
    public TokenRequest newTokenRequest(long gen, String user, boolean changed, boolean needsRefresh,
            PendingOperation operation, ChannelState channel, app.chat2.SessionTask task, CallRequest call) {
        ChangeAccumulator batch = prepareRefresh(gen, user, changed, needsRefresh, operation, channel, task, call);
        return batch == null ? null : new TokenRequest(batch);
    }

    public void send(TokenRequest request) {
        dispatchChanges(request.batch);
    }

    public void applyChanges(ChangeAccumulator batch) {
        dispatchChanges(batch);
    }

    /** Asks for a fresh auth session; TaskCallback resumes or fails the batch's work with it. */
    public void dispatchChanges(ChangeAccumulator batch) {
        String user;
        synchronized (lock) {
            if (activeAccumulator != batch) {
                return;
            }
            user = userId;
        }
        if (user == null) {
            return;
        }
        authRequests.requestAuth(batch.revision, user, new TaskCallback(this, 1, batch));
    }

    // ------------------------------------------------------------------ change batches (TaskCallback)

    /** The batch's fresh session becomes the one requests and the socket use. */
    public void applyRevision(long gen, SessionTask session) {
        synchronized (lock) {
            if (generation != gen) {
                return;
            }
            activeSession = session;
        }
    }

    /** Re-runs the home refresh that failed on the old token. */
    public void refreshListeners(long gen, SessionTask session, boolean force) {
        refreshHome(gen, session, null);
    }

    /** The socket authenticated with the old token; reconnect it with the new one. */
    public void notifyReconnect(long gen, SessionTask session) {
        transport.connect(gen, clientId, session, new ChatRequestCallback(this,
                new TimestampedItem(gen, session, 0L), 0), true);
    }

    public void failOperation(long gen, ArrayList callbacksToFail, ProtocolException error) {
        completeCallbacks(gen, callbacksToFail, error);
    }

    public void failOperation(long id, ErrorCallback callback, ProtocolException error) {
        if (callback != null) {
            mainThread.runOnMainThread(new ErrorTask2(callback, error));
        }
    }

    // ------------------------------------------------------------------ later home refreshes

    /**
     * Shows the current snapshot to listeners and, once ready, fetches it again with the active
     * session (ChatRequestCallback kind 0).
     */
    public void refreshHome() {
        long gen;
        SessionTask session;
        synchronized (lock) {
            gen = generation;
            session = state == 6 ? activeSession : null;
        }
        notifyHomeChanged();
        if (session != null) {
            refreshHome(gen, session, null);
        }
    }

    /** Starts one refresh; callback (may be null) hears its outcome. */
    public void refreshHome(long gen, SessionTask session, ErrorCallback callback) {
        TimestampedItem item;
        synchronized (lock) {
            if (generation != gen || state != 6) {
                if (callback != null) {
                    mainThread.runOnMainThread(new ErrorTask2(callback, unavailableError()));
                }
                return;
            }
            if (callback != null) {
                pendingQueue.add(callback);
            } else if (pendingQueue.isEmpty()) {
                pendingQueue.add(NoOpError.INSTANCE);
            }
            requestTimestamp = requestCounter.incrementAndGet();
            item = new TimestampedItem(requestTimestamp, session, 0L);
        }
        transport.fetchHome(session, new ChatRequestCallback(this, item, 0));
    }

    /** The user id to fetch a profile for when the snapshot's copy is older than the cached one. */
    public String summaryFor(HomeSnapshot snapshot) {
        return currentProfile == null ? userId : null;
    }

    /** Publishes a refreshed snapshot to the disk cache and the open screens. */
    public void publishSnapshot(long requestId, String user, HomeSnapshot snapshot) {
        long gen;
        synchronized (lock) {
            gen = generation;
        }
        if (user != null) {
            homeSync.saveSnapshot(gen, baseUrl, user, snapshot);
        }
        notifyHomeChanged();
    }

    public void publishHomeSnapshot(long requestId, String user, HomeSnapshot snapshot) {
        publishSnapshot(requestId, user, snapshot);
    }

    public void deliverQueued(long requestId, ArrayList waiting, ProtocolException error) {
        completeCallbacks(requestId, waiting, error);
    }

    public void flushUnread() {
        notifyHomeChanged();
    }

    public void onHomeChanged() {
        notifyHomeChanged();
    }

    /** Fetches the signed-in user's profile (GET /app/sdk/users/me) and keeps it. */
    public void enqueueFetch(String user, SessionCallback listener) {
        SessionTask session;
        synchronized (lock) {
            session = activeSession;
        }
        if (session == null || user == null) {
            return;
        }
        http.submitRequest(baseUrl, session, "GET", "/app/sdk/users/me", null, "current user",
                new app.media.codec.CallbackAdapter(18, null), new ProfileFetch(this, user));
    }

    /** True while (start, end, limit) is the ranged refresh in flight. */
    public boolean isCurrentRequest(long start, long end, long limit) {
        RequestState current = currentRange;
        return current != null && current.start == start && current.end == end && current.limit == limit;
    }

    /** Caller holds lock. The deferred ranged refresh to send next. */
    public RequestState drainDeferred(long start, long end) {
        RequestState next = deferredQueue.remove(0);
        currentRange = next;
        fetchInFlight = true;
        return next;
    }

    public void retryRequest(RequestState request) {
        SessionTask session;
        synchronized (lock) {
            session = activeSession;
        }
        if (session != null) {
            transport.fetchHome(session, new ChatRequestCallback(this, request, 1));
        }
    }

    /** Fetches the unread calibration (GET /app/sdk/unread) with one token retry on failure. */
    public void calibrateUnread() {
        SessionTask session;
        long gen;
        synchronized (lock) {
            if (state != 6 || activeSession == null) {
                return;
            }
            session = activeSession;
            gen = generation;
        }
        TimestampedItem item = new TimestampedItem(gen, session, System.currentTimeMillis());
        http.submitRequest(baseUrl, session, "GET", "/app/sdk/unread", null, "unread calibration",
                new DefaultCallbacks(0), new UnreadFetch(new TokenRetryCallback(this, item)));
    }

    /** Caller holds lock. Applies a snapshot built from the cached one. */
    public ForwardResult applyHomeSnapshot(HomeSnapshot snapshot, long sentAt) {
        return forwardResult(snapshot, sentAt);
    }

    // ------------------------------------------------------------------ cached snapshot (ChatResultCallback)

    /** The cached snapshot of this user, shown while the connection is being set up. */
    public RenderedHome renderHome(HomeSnapshot snapshot, long sentAt, boolean changed, boolean force) {
        return new RenderedHome(snapshot);
    }

    // ------------------------------------------------------------------ monitors

    /** The first activity started: nothing is connected yet, so nothing to do but note it. */
    public void onFirstStart() {
        synchronized (lock) {
            networkAvailable = true;
        }
    }

    /** The app came back: reconnect at once if a retry was waiting. */
    public void restart(ResponseFrame frame) {
        long next = -1L;
        String user = null;
        synchronized (lock) {
            if (state == 3 || state == 7 || (state == 6 && transport.getConnection() == null)) {
                User login = cachedLogin != null ? cachedLogin : requestedUser;
                if (login != null) {
                    user = login.userId;
                    next = beginConnectLocked();
                }
            }
        }
        if (next >= 0) {
            startAuth(next, user);
        }
    }

    public void onResumed(ResponseFrame frame, boolean firstStart) {
        notifyStateChanged();
    }

    /** After a resume the unread totals may be stale: calibrate them. */
    public void scheduleSync() {
        calibrateUnread();
    }

    /** The app went to the background with a sync pending: run it now. */
    public void flushPendingSync() {
        refreshHome();
    }

    public String readCheckpoint(String conversationId) {
        ChatSdkDispatcher store = readCheckpoints;
        String user = getCurrentUserId();
        if (store == null || user == null) {
            return null;
        }
        for (Object entry : store.listCheckpoints(baseUrl, user)) {
            ReadCheckpoint checkpoint = (ReadCheckpoint) entry;
            if (checkpoint.conversationId.equals(conversationId)) {
                return checkpoint.readSeq;
            }
        }
        return null;
    }

    public boolean isCurrentNetwork(long gen, long epoch) {
        return generation == gen && networkEpoch == epoch;
    }

    /** Caller holds lock. A resync of the ready connection after the network came back. */
    public ResyncRequest prepareResync(long gen, long epoch) {
        return activeSession == null ? null : new ResyncRequest(generation, networkEpoch, activeSession);
    }

    public void sendResync(ResyncRequest request) {
        refreshHome(request.generation, request.session, null);
    }

    public void onNetworkRestored() {
        restart(null);
    }

    /** The network went away: the socket will fail; remember it so the next online event resyncs. */
    public void onNetworkLost() {
        synchronized (lock) {
            networkAvailable = false;
            networkLost = true;
            networkEpoch++;
        }
    }

    public void flushQueue() {
        transport.manager.reconnectIfPending(generation);
    }

    // ------------------------------------------------------------------ disconnect (ConnectionController)

    /** The last realtime sequence acknowledged; events carry no sequence, so it stays 0. */
    public long lastSequence;
    public final SequenceTracker sequenceTracker = new SequenceTracker();
    public boolean conversationAttached;
    public ConversationSession attachedConversation;
    public ResponseFrame pendingFrame;

    public void sendFrame(ResponseFrame frame) {
        synchronized (lock) {
            pendingFrame = null;
        }
        transport.manager.discardGeneration(generation);
    }

    public void clearPendingState() {
        synchronized (lock) {
            pendingSendCount = 0;
            pendingAckCount = 0;
            inFlight.clear();
        }
    }

    public void clearSubscriptions() {
        synchronized (lock) {
            conversationAttached = false;
            attachedConversation = null;
        }
    }

    /** Closes the socket of the ready connection and moves to state 3. */
    public void dispatchFrame(ResponseFrame frame, boolean keep) {
        synchronized (lock) {
            if (state == 6) {
                state = 3;
                activeSession = null;
            }
        }
        transport.manager.discardGeneration(generation);
        notifyStateChanged();
    }

    /** Schedules a reconnect with backoff (1 s, 2 s, then 4 s). */
    public void scheduleReconnect() {
        synchronized (lock) {
            if (reconnectScheduled) {
                return;
            }
            reconnectScheduled = true;
            long delay = RECONNECT_DELAYS_MILLIS[Math.min(reconnectAttempts, RECONNECT_DELAYS_MILLIS.length - 1)];
            reconnectAttempts++;
            reconnectTimer = Schedulers2.scheduler.schedule(new ReconnectTask(this, generation), delay);
        }
    }

    // ------------------------------------------------------------------ realtime

    /**
     * A realtime event from the socket of generation gen: home updates merge into the snapshot,
     * message events refresh the open chat, typing goes to the open chat.
     */
    public void deliverRealtime(long gen, long epoch, RealtimeEvent event) {
        ConversationSession chat;
        synchronized (lock) {
            if (generation != gen || state != 6) {
                return;
            }
            chat = activeChat;
        }
        boolean changed = false;
        try {
            if ("conversation.typing".equals(event.type)) {
                if (chat != null) {
                    chat.onReadReceipt(TypingEvent.parse(event), System.currentTimeMillis());
                }
                return;
            }
            RealtimeUpdate update = RealtimeUpdate.parse(event);
            if (update != null) {
                synchronized (lock) {
                    HomeSnapshot home = homeCache.load();
                    if (home != null && generation == gen) {
                        ForwardResult result = update.resolve(home);
                        homeCache.reference.set(result.state);
                        changed = result.changed;
                    }
                }
            }
        } catch (ProtocolException error) {
            // An event the client cannot apply leaves the snapshot behind: fetch it again.
            refreshHome();
            return;
        }
        if (changed) {
            notifyHomeChanged();
        }
        if (chat != null && event.type.startsWith("message.")) {
            try {
                chat.refreshMessages();
            } catch (ProtocolException ignored) {
                // The chat shows its own error state; the home snapshot is already updated.
            }
        }
    }

    /** The socket of generation gen failed for good: keep the login and retry with backoff. */
    public void onSocketFailure(long gen, long epoch, ProtocolException error) {
        boolean fatal = error.code.category == 3;
        synchronized (lock) {
            if (generation != gen || state != 6) {
                return;
            }
            lastError = error;
            if (!fatal) {
                state = 3;
                activeSession = null;
            }
        }
        if (fatal) {
            // The token was refused: get a new one and reconnect.
            restart(null);
            return;
        }
        notifyStateChanged();
        ConnectionObserver observer = connectionObserver;
        if (observer != null) {
            observer.onConnectionError(error);
        }
        scheduleReconnect();
    }

    // ------------------------------------------------------------------ notifications

    /** Connection listeners re-read the state on the main thread. */
    public void notifyStateChanged() {
        ArrayList<PendingAction> listeners;
        synchronized (lock) {
            listeners = new ArrayList<>(connectionListeners);
        }
        for (PendingAction listener : listeners) {
            mainThread.runOnMainThread(new ConnectionListenerTask(listener));
        }
        ImFacade.flushRunnables();
    }

    /** The home snapshot changed: unread listeners and the open pages hear the new totals. */
    public void notifyHomeChanged() {
        ArrayList events;
        ArrayList<ConversationPage> pages;
        HomeSnapshot home;
        synchronized (lock) {
            home = homeCache.load();
            events = home == null ? new ArrayList<>()
                    : collectUnreadEvents(new UnreadCounts(home.unreadMessages, home.unreadNotices), false);
            pages = new ArrayList<>(openPages.keySet());
        }
        dispatchEvents(events);
        for (ConversationPage page : pages) {
            page.applyResult(home, false, state == 6, state == 5, null);
        }
    }

    public void notifySnapshotChanged() {
        notifyHomeChanged();
    }

    // ------------------------------------------------------------------ parts

    /** The signed-in user, readable as user, value, reference, current and id. */
    public static final class UserSlot {
        public volatile User user;
        public volatile User value;
        public volatile User reference;
        public volatile User current;
        public volatile String id;

        public void set(User next) {
            user = next;
            value = next;
            reference = next;
            current = next;
            id = next == null ? null : next.userId;
        }
    }

    /** The home snapshot in memory; reference (also snapshotRef) is null while none is known. */
    public static final class HomeCache {
        public final AtomicReference<HomeSnapshot> reference = new AtomicReference<>();
        public final AtomicReference<HomeSnapshot> snapshotRef = reference;

        public HomeSnapshot load() {
            return reference.get();
        }

        public HomeSnapshot get() {
            return reference.get();
        }

        public HomeSnapshot snapshot() {
            return reference.get();
        }

        public HomeSnapshot getSnapshot() {
            return reference.get();
        }

        public void store(HomeSnapshot snapshot) {
            reference.set(snapshot);
        }

        public void set(HomeSnapshot snapshot) {
            reference.set(snapshot);
        }

        public void update(HomeSnapshot snapshot) {
            reference.set(snapshot);
        }

        public void setSnapshot(HomeSnapshot snapshot) {
            reference.set(snapshot);
        }

        public void updateReadPosition(HomeSnapshot snapshot) {
            reference.set(snapshot);
        }

        public void applySnapshot(HomeSnapshot snapshot) {
            reference.set(snapshot);
        }
    }

    /** Timelines of the open chats by conversation id, in insertion order. */
    public static final class TimelineStore {
        public final LinkedHashMap<String, Object> conversations = new LinkedHashMap<>();

        public synchronized void clear() {
            conversations.clear();
        }

        public synchronized Object remove(String conversationId) {
            return conversations.remove(conversationId);
        }
    }

    /** Shows a cached snapshot until the server's arrives: it is used only while none is known. */
    public static final class HomeView {
        public final ChatClient client;

        public HomeView(ChatClient client) {
            this.client = client;
        }

        public void show(HomeSnapshot snapshot) {
            client.homeCache.reference.compareAndSet(null, snapshot);
        }
    }

    /** Loads the disk copy of a user's home snapshot while the connection is being set up. */
    public static final class StateRestorer {
        public final ChatClient client;

        public StateRestorer(ChatClient client) {
            this.client = client;
        }

        public void restore(long gen, String serverUrl, String user, SnapshotListener listener) {
            client.homeSync.loadHome(gen, serverUrl, user, listener);
        }
    }

    /** Gets a fresh auth session after the server rejected the token of a connect attempt. */
    public static final class TokenRefresher {
        public final ChatClient client;

        public TokenRefresher(ChatClient client) {
            this.client = client;
        }

        public void refreshToken(long gen, String user, AuthResultCallback callback) {
            client.authRequests.requestAuth(gen, user, callback);
        }

        /** The connect attempt gen is over: its socket, if any, is no longer wanted. */
        public void complete(long gen) {
            client.transport.manager.discardGeneration(gen);
        }
    }

    /** The access token of the ready connection, or null. */
    public static final class Credentials {
        public final ChatClient client;

        public Credentials(ChatClient client) {
            this.client = client;
        }

        public String token() {
            SessionTask session = client.activeSession;
            return session == null ? null : (String) session.argument;
        }
    }

    /** Serial queue of the client's own work (socket events, failures, reconnects). */
    public static final class TaskQueue {
        public final ChatClient client;

        public TaskQueue(ChatClient client) {
            this.client = client;
        }

        public void submit(Runnable task) {
            Schedulers2.scheduler.schedule(task, 0L);
        }

        /** Skips a pending reconnect backoff. */
        public void wake() {
            client.transport.manager.reconnectIfPending(client.generation);
        }

        public void resume(long gen) {
            client.transport.manager.reconnectIfPending(gen);
        }
    }

    /** Acknowledged realtime sequences; the server's events carry ids, not sequences. */
    public static final class SequenceTracker {
        public long acknowledged;

        public synchronized void acknowledge(long sequence) {
            if (sequence > acknowledged) {
                acknowledged = sequence;
            }
        }
    }

    /** A home snapshot as the home view shows it. */
    public static final class RenderedHome {
        public final HomeSnapshot content;

        public RenderedHome(HomeSnapshot content) {
            this.content = content;
        }
    }

    /** Tells the open conversation pages about list changes. */
    public static final class Notifier {
        public final ChatClient client;

        public Notifier(ChatClient client) {
            this.client = client;
        }

        public void flush() {
            client.notifyHomeChanged();
        }

        public void conversationUpdated(String serverUrl, String user, String conversationId, Object payload) {
            client.notifyHomeChanged();
        }

        public void conversationDeleted(String serverUrl, String user, String conversationId) {
            client.notifyHomeChanged();
        }
    }

    /** Runs one unread listener with the totals. */
    public static final class ListenerTask implements Runnable {
        public final UnreadCountListener listener;
        public final UnreadCounts counts;

        public ListenerTask(UnreadCountListener listener, UnreadCounts counts) {
            this.listener = listener;
            this.counts = counts;
        }

        @Override
        public void run() {
            listener.onUnreadCount(counts);
        }
    }

    /** Runs one connection listener. */
    public static final class ConnectionListenerTask implements Runnable {
        public final PendingAction listener;

        public ConnectionListenerTask(PendingAction listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            listener.run();
        }
    }

    /** Completes one ErrorCallback on the thread it runs on (null = success). */
    public static final class ErrorTask2 implements Runnable {
        public final ErrorCallback callback;
        public final ProtocolException error;

        public ErrorTask2(ErrorCallback callback, ProtocolException error) {
            this.callback = callback;
            this.error = error;
        }

        @Override
        public void run() {
            if (callback != null) {
                callback.onError(error);
            }
        }
    }

    /** A waiter of a refresh nobody asked for. */
    public enum NoOpError implements ErrorCallback {
        INSTANCE;

        @Override
        public void onError(ProtocolException error) {
        }
    }

    /** The reconnect backoff ended. */
    public static final class ReconnectTask implements Runnable {
        public final ChatClient client;
        public final long gen;

        public ReconnectTask(ChatClient client, long gen) {
            this.client = client;
            this.gen = gen;
        }

        @Override
        public void run() {
            synchronized (client.lock) {
                client.reconnectScheduled = false;
                client.reconnectTimer = null;
                if (client.generation != gen || client.state != 3) {
                    return;
                }
            }
            client.restart(null);
        }
    }

    /** Merges a fetched conversation page into the home snapshot. */
    public static final class PageMerge implements ResultCallback3 {
        public final ChatClient client;
        public final long gen;
        public final SessionCallback listener;

        public PageMerge(ChatClient client, long gen, SessionCallback listener) {
            this.client = client;
            this.gen = gen;
            this.listener = listener;
        }

        @Override
        public void onResult(Object result) {
            String next = null;
            boolean changed = false;
            try {
                synchronized (client.lock) {
                    HomeSnapshot home = client.homeCache.load();
                    if (client.generation != gen || home == null) {
                        return;
                    }
                    HomeSnapshot merged = home.merge((ConversationBatch) result);
                    changed = merged != home;
                    client.homeCache.reference.set(merged);
                    next = client.resolveNextToken(merged);
                }
            } catch (ProtocolException error) {
                listener.onFailure(error);
                return;
            }
            if (changed) {
                client.notifyHomeChanged();
            }
            if (next != null) {
                client.fetchToken(next, listener);
            }
        }

        @Override
        public void onFailure(ProtocolException error) {
            listener.onFailure(error);
        }
    }

    /** Keeps the fetched profile of the signed-in user. */
    public static final class ProfileFetch implements ResultCallback3 {
        public final ChatClient client;
        public final String user;

        public ProfileFetch(ChatClient client, String user) {
            this.client = client;
            this.user = user;
        }

        @Override
        public void onResult(Object result) {
            UserProfile profile = (UserProfile) result;
            ConversationSession chat;
            User summary;
            synchronized (client.lock) {
                if (!user.equals(client.userId) || !profile.userId.equals(user)) {
                    return;
                }
                client.currentProfile = profile;
                summary = profile.toSummary();
                if (client.cachedLogin != null) {
                    client.cachedLogin = summary;
                }
                client.setUserLocked(summary);
                chat = client.activeChat;
            }
            if (chat != null) {
                chat.updateUser(summary);
            }
            client.notifyStateChanged();
        }

        @Override
        public void onFailure(ProtocolException error) {
            // The profile is refetched with the next refresh.
        }
    }

    /** Hands the unread calibration reply to its TokenRetryCallback. */
    public static final class UnreadFetch implements ResultCallback3 {
        public final TokenRetryCallback callback;

        public UnreadFetch(TokenRetryCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onResult(Object result) {
            callback.handleResponse((UnreadCounts) result);
        }

        @Override
        public void onFailure(ProtocolException error) {
            callback.handleError(error);
        }
    }
}

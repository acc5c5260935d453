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
    public final UserSlot currentUser = new UserSlot();
    public final UserSlot auth = currentUser;
    public final UserSlot accountState = currentUser;
    public final UserSlot currentReply = currentUser;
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
    /** Open profile pages, each with its profile operation in flight (null when none). */
    public final IdentityHashMap<FriendProfileSession, ConversationRecord> friendSessions = new IdentityHashMap<>();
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
        this.cursors = new ReadPositionTracker(new SessionResumer(this));
        this.stateRequests = new ConversationStore(requests);
        this.readTracker = cursors;
        this.conversationKey = baseUrl;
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
        this.readSink = store;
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

    /** The recorder's limit: the longest voice message in milliseconds, known once the home snapshot arrived. */
    public long getMediaLimits() throws ProtocolException {
        return maxVoiceDuration();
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
            addToPageSync(page);
            home = homeCache.load();
            current = state;
        }
        page.applyResult(home, current != 6, current == 6, current == 5, null);
        return page;
    }

    /** The friend directory (MemberDirectory kind 1); the cached page shows until the server's arrives. */
    public MemberDirectory openContacts() throws ProtocolException {
        MemberDirectory directory = openDirectory(1, null);
        String user = getCurrentUserId();
        if (contextHolder != null && user != null) {
            ExecutorHolder.executor.execute(new app.tasks.DispatchTask(contextHolder, baseUrl, user,
                    new DirectoryCacheLoad(this, directory), 2));
        } else {
            requestDirectoryPage(directory, DIRECTORY_INITIAL, null);
        }
        return directory;
    }

    /** The joined groups (MemberDirectory kind 2). */
    public MemberDirectory openGroups() throws ProtocolException {
        MemberDirectory directory = openDirectory(2, null);
        requestDirectoryPage(directory, DIRECTORY_INITIAL, null);
        return directory;
    }

    /** The members of one group (MemberDirectory kind 3). */
    public MemberDirectory openGroupMembers(String groupId) throws ProtocolException {
        checkGroupId(groupId);
        MemberDirectory directory = openDirectory(3, groupId);
        requestDirectoryPage(directory, DIRECTORY_INITIAL, null);
        return directory;
    }

    public MemberDirectory openDirectory(int kind, String groupId) {
        MemberDirectory directory = new MemberDirectory(this, mainThread, kind, groupId);
        synchronized (lock) {
            directoryRequests.put(directory, null);
        }
        return directory;
    }

    /** A user's profile page; the profile is loaded from the server when none is given or refresh is set. */
    public FriendProfileSession openUserProfile(String id, ConversationProfile profile, boolean refresh)
            throws ProtocolException {
        FriendProfileSession session = new FriendProfileSession(this, mainThread, id, profile);
        synchronized (lock) {
            friendSessions.put(session, null);
        }
        // A session without a profile starts loading (op 1); one with a profile reloads it on request.
        if (profile == null) {
            dispatchFriendOperation(session, 1, null, 0, null, null);
        } else if (refresh) {
            session.refresh();
        }
        return session;
    }

    public FriendRequestCenter openFriendRequests() {
        FriendRequestCenter center = new FriendRequestCenter(this, mainThread);
        synchronized (lock) {
            operationsByOwner.put(center, new ArrayList<GroupMemberRecord>());
        }
        return center;
    }

    public GroupProfileSession openGroupInfo(String groupId) throws ProtocolException {
        checkGroupId(groupId);
        GroupProfileSession session = new GroupProfileSession(this, mainThread, groupId);
        synchronized (lock) {
            groupSessions.put(session, Boolean.TRUE);
        }
        // the session starts loading (its first snapshot): the first detail request goes out now
        submitGroupProfileChange(session, 2, null);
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

    /**
     * The signed-in user's summary changed (a profile edit on the host): the IM profile is updated
     * to match (POST /app/sdk/users/me, HomeSnapshotStore 23) when the connection is ready, else
     * the summary is only replaced locally. callback hears null once done, or the error.
     */
    public void updateCurrentUser(User user, ErrorCallback callback) {
        Objects.requireNonNull(user, "user");
        ProtocolException error = null;
        Subscription update = null;
        SessionTask session = null;
        ConversationSession chat = null;
        synchronized (lock) {
            if (cachedLogin == null || !cachedLogin.userId.equals(user.userId)) {
                error = new ProtocolException(ErrorCode.USER_CHANGED, "The signed-in user changed");
            } else if (state == 6 && activeSession != null) {
                session = activeSession;
                update = new Subscription(++callSequence, session, user, null);
                update.callback = callback;
                Subscription replaced = pendingSubscription;
                if (replaced != null) {
                    replaced.closed = true;
                    untrack(replaced);
                }
                pendingSubscription = update;
            } else {
                cachedLogin = user;
                setUserLocked(user);
                chat = activeChat;
            }
        }
        if (update != null) {
            sendUserUpdate(update, session, 0);
            return;
        }
        if (chat != null) {
            chat.updateUser(user);
        }
        if (error == null) {
            notifyStateChanged();
        }
        mainThread.runOnMainThread(new ErrorTask2(callback, error));
    }

    /** The current-user update in flight (HomeSnapshotStore 23), if any. */
    public Subscription pendingSubscription;
    /** Hears the signed-in user's summary once the server confirmed a change. */
    public UserUpdateListener sessionListener;

    public void sendUserUpdate(Subscription update, SessionTask session, int attempt) {
        long sequence;
        synchronized (lock) {
            if (pendingSubscription != update || update.closed) {
                return;
            }
            update.session = session;
            sequence = track(update, session, attempt);
            update.sequence = sequence;
        }
        CancellableRequest call;
        try {
            call = requests.updateCurrentUserProfile(baseUrl, session, update.channel, new SessionTask(this, update, sequence, 0));
        } catch (IllegalArgumentException nothingChanged) {
            // The server's copy already matches: only the local summary changes.
            synchronized (lock) {
                untrack(update);
                pendingSubscription = null;
                activeSession = new SessionTask(update.channel, (String) session.argument, session.serial);
                onSessionActive(activeSession);
                cachedLogin = update.channel;
                setUserLocked(update.channel);
            }
            finishSubscription(update, null);
            return;
        }
        synchronized (lock) {
            if (isTracked(update, sequence)) {
                update.lastState = call;
                return;
            }
        }
        call.cancel();
    }

    /** Caller holds lock. True while the update is the current one; its reply is claimed. */
    public boolean isCurrentSubscription(Subscription update) {
        if (pendingSubscription != update || !isTracked(update, update.sequence)) {
            return false;
        }
        untrack(update);
        return true;
    }

    /** An update ended: on success the user's summary is published; the caller hears the result. */
    public void finishSubscription(Subscription update, ProtocolException error) {
        ConversationSession chat = null;
        User user = null;
        synchronized (lock) {
            if (error == null && activeSession != null) {
                user = (User) activeSession.target;
                account = activeSession;
                cachedLogin = user;
                setUserLocked(user);
                chat = activeChat;
            }
        }
        if (chat != null) {
            chat.updateUser(user);
        }
        if (user != null) {
            notifyStateChanged();
        }
        mainThread.runOnMainThread(new ErrorTask2(update.callback, error));
    }

    /** The user's avatar changed: the home snapshot (conversation rows with it) is fetched again. */
    public void dispatch(ResponseFrame frame, boolean force) {
        refreshHome();
    }

    public void failSubscription(Subscription update, long seq, ProtocolException error) {
        failTracked(update, seq, error);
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
        currentToken = next;
        timeoutEpoch++;
        progressEpoch++;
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
        currentUser.set(user);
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

    /** A refreshed first page, merged as forwardResult does; the later pages already loaded stay, with their cursor. */
    public ForwardResult mergeSnapshot(HomeSnapshot fetched, long sentAt) {
        HomeSnapshot current = homeCache.load();
        if (current != null && fetched.hasMore && !Objects.equals(current.nextCursor, fetched.nextCursor)) {
            ArrayList<Conversation> later = new ArrayList<>();
            for (Conversation local : current.conversations) {
                if (fetched.findConversation(local.conversationId) == null) later.add(local);
            }
            try {
                fetched = fetched.merge(new ConversationBatch(later, current.nextCursor, current.hasMore));
            } catch (ProtocolException ignored) {
                // Later rows the page cannot take are dropped; the fetched page stays as it is.
            }
        }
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

    /** Caller holds lock. Announces the unread totals; see collectUnreadEvents. */
    public ArrayList buildChanges(UnreadCounts counts, boolean force) {
        return collectUnreadEvents(counts, force);
    }

    /**
     * Caller holds lock. Queues the unread totals for the listeners on the main thread when they changed (or force).
     * They are queued here, under the lock, so listeners hear totals in the order they were set: queued by each thread
     * after the lock, an older total could come last and stay. The list returned (to dispatch) is empty.
     */
    public ArrayList collectUnreadEvents(UnreadCounts counts, boolean force) {
        ArrayList events = new ArrayList<>();
        boolean changed = lastUnread == null || lastUnread.messages != counts.messages
                || lastUnread.notices != counts.notices;
        lastUnread = counts;
        if (changed || force) {
            for (UnreadCountListener listener : unreadListeners) {
                mainThread.post(new ListenerTask(listener, counts));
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
            PendingOperation operation, RemovalRecord channel, app.chat2.SessionTask task, CallRequest call) {
        return prepareRefresh(gen, user, changed, needsRefresh, operation, channel, task, call);
    }

    /**
     * Caller holds lock. Adds work to the batch that waits for a fresh auth session. Returns the
     * batch when a new one was started (the caller then sends it), or null when one is already
     * waiting.
     */
    public ChangeAccumulator prepareRefresh(long gen, String user, boolean changed, boolean needsRefresh,
            PendingOperation operation, RemovalRecord channel, app.chat2.SessionTask task, CallRequest call) {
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
            PendingOperation operation, RemovalRecord channel, app.chat2.SessionTask task, CallRequest call) {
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
            onSessionActive(session);
        }
    }

    /**
     * Caller holds lock. session became the auth session of the ready connection (state 6 was
     * entered, or the token was renewed). A new connection generation starts a new session epoch:
     * the timeline disk cache and the read positions drop what belonged to the previous one.
     */
    public void onSessionActive(SessionTask session) {
        account = session;
        if (sessionEpoch != generation) {
            sessionEpoch = generation;
            activeVersion = generation;
            timelines.setGeneration(generation);
            stateRequests.setGeneration(generation);
            cursors.resetGeneration(generation);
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

    /** Fetches the signed-in user's profile (GET /app/sdk/users/profile of the own id) and keeps it. */
    public void enqueueFetch(String user, SessionCallback listener) {
        SessionTask session;
        synchronized (lock) {
            session = activeSession;
        }
        if (session == null || user == null) {
            return;
        }
        http.submitRequest(baseUrl, session, "GET", "/app/sdk/users/profile?user_id=" + java.net.URLEncoder.encode(user,
                java.nio.charset.StandardCharsets.UTF_8), null, "current user", new MultiTypeHandler(22), new ProfileFetch(this, user));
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
                // An event during the home sync may postdate the snapshot on its way: fetch it again once ready.
                if (generation == gen && state == 5) {
                    pendingRefresh = true;
                }
                return;
            }
            // A change this client already applied from a REST reply arrives again as an event.
            if (isEventApplied(event.eventId)) {
                return;
            }
            if (event.eventId != null) {
                completeAck(event.eventId);
            }
            chat = activeChat;
        }
        boolean changed = false;
        deliverContactEvent(event);
        deliverGroupEvent(event);
        try {
            if ("conversation.typing".equals(event.type)) {
                if (chat != null) {
                    chat.onReadReceipt(TypingEvent.parse(event), System.currentTimeMillis());
                }
                return;
            }
            if ("call.updated".equals(event.type) && callSession instanceof CallSession) {
                deliverCall((CallSession) callSession, event);
                return;
            }
            RealtimeUpdate update = parseRealtime(event, chat);
            if (update != null) {
                synchronized (lock) {
                    HomeSnapshot home = homeCache.load();
                    if (home != null && generation == gen) {
                        ForwardResult result = update.resolve(home);
                        homeCache.reference.set(result.state);
                        changed = result.changed || !pendingQueue.isEmpty();
                    }
                }
                notifyHomeChanged();
            }
        } catch (ProtocolException error) {
            // An event the client cannot apply leaves the snapshot behind: fetch it again.
            refreshHome();
            return;
        }
        if (changed) {
            // The exact total is unknown (the cap of 100, an unknown delta), or a home refresh in flight
            // predates the event and its answer would undo it: fetch it again.
            requestFullSync();
        }
        if (chat != null && event.type.startsWith("message.")) {
            // A load already in flight may predate the event: the reload then waits for it.
            chat.checkPendingLoad();
        }
    }

    /**
     * The home update an event carries, or null for events that do not touch the home snapshot. The
     * message events need the signed-in user (their own messages count no unread) and whether their
     * chat is open.
     */
    public RealtimeUpdate parseRealtime(RealtimeEvent event, ConversationSession chat) throws ProtocolException {
        String me = getCurrentUserId();
        switch (event.type) {
            case "message.created": {
                org.json.JSONObject conversation = event.data().optJSONObject("conversation");
                boolean active = chat != null && conversation != null
                        && chat.conversationId.equals(conversation.optString("conversation_id"));
                return RealtimeUpdate.ofConversationUpdate(RealtimeMessageEvent.parse(event, me, active));
            }
            case "message.recalled":
                return RealtimeUpdate.ofParticipantUpdate(RecallEvent.fromPayload(event, me));
            case "message.deleted":
                return RealtimeUpdate.ofMessageUpdate(ReadPositionTracker.parseDeletion(event, me));
            default:
                return RealtimeUpdate.parse(event);
        }
    }

    /**
     * Group events reach the open group pages: group.updated (the group as this user now sees it) the group's
     * profile sessions; group.membership.updated reloads a session of that group (an ended membership shows as
     * its error). Either reloads the group lists (MemberDirectory kind 2); group.updated also reloads the group's open
     * chat. An event that cannot be read is dropped.
     */
    public void deliverGroupEvent(RealtimeEvent event) {
        if (!event.type.startsWith("group.")) {
            return;
        }
        ArrayList<MemberDirectory> lists = new ArrayList<>();
        ArrayList<GroupProfileSession> sessions;
        ConversationSession chat;
        synchronized (lock) {
            for (MemberDirectory directory : directoryRequests.keySet()) {
                if (directory.kind == 2) {
                    lists.add(directory);
                }
            }
            sessions = new ArrayList<>(groupSessions.keySet());
            chat = activeChat;
        }
        for (MemberDirectory directory : lists) {
            requestDirectoryPage(directory, 2, null);
        }
        try {
            org.json.JSONObject data = event.data();
            String groupId = data.has("group_id") ? data.getString("group_id")
                    : app.compat.CompatHelper.readObject(data, "group").getString("group_id");
            for (GroupProfileSession session : sessions) {
                if (!session.groupId.equals(groupId)) {
                    continue;
                }
                if ("group.updated".equals(event.type)) {
                    session.applyRemoteState(GroupState.fromJson(groupId, getCurrentUserId(), data));
                } else {
                    session.commitSession();
                }
            }
            if ("group.updated".equals(event.type) && chat != null && chat.conversationId.equals("group_" + groupId)) {
                // The group's open chat loads again (after a load in flight), so its title follows a rename or a remark.
                chat.checkPendingLoad();
            }
        } catch (ProtocolException | org.json.JSONException ignored) {
            // dropped: the next load of the page brings the change
        }
    }

    /**
     * Contact events reach the open contact pages: friend.updated (the other user's profile as this
     * user sees it) the home snapshot, the friend directories (a new friend reloads them) and the
     * profile pages; user.updated and presence.updated the directory rows and profile pages;
     * notice.updated (its items) the friend-request centers. An event that cannot be read is
     * dropped; the next load brings the change.
     */
    public void deliverContactEvent(RealtimeEvent event) {
        ArrayList<MemberDirectory> directories = new ArrayList<>();
        ArrayList<FriendProfileSession> sessions;
        ArrayList<FriendRequestCenter> centers = new ArrayList<>();
        synchronized (lock) {
            for (MemberDirectory directory : directoryRequests.keySet()) {
                if (directory.kind == 1) {
                    directories.add(directory);
                }
            }
            sessions = new ArrayList<>(friendSessions.keySet());
            for (Object owner : operationsByOwner.keySet()) {
                if (owner instanceof FriendRequestCenter) {
                    centers.add((FriendRequestCenter) owner);
                }
            }
        }
        try {
            org.json.JSONObject data = event.data();
            switch (event.type) {
                case "friend.updated": {
                    ConversationProfile profile = ConversationProfile.parse(data,
                            app.compat.CompatHelper.readString(data, "conversation_id", 512, false));
                    onRecordToken(0, profile);
                    for (MemberDirectory directory : directories) {
                        if (profile.isFriend() && directory.findContact(profile.user.userId) == null) {
                            requestDirectoryPage(directory, 2, null);
                        }
                    }
                    break;
                }
                case "user.updated": {
                    CacheStore update = new CacheStore(UserProfile.fromJson(app.compat.CompatHelper.readObject(data, "user")), null);
                    for (MemberDirectory directory : directories) {
                        directory.applyItemUpdate(update);
                    }
                    for (FriendProfileSession session : sessions) {
                        session.onRelationshipChanged(update);
                    }
                    break;
                }
                case "presence.updated": {
                    CacheStore update = new CacheStore(UserProfile.fromJson(app.compat.CompatHelper.readObject(data, "user")),
                            Presence.fromJson(data, "presence"));
                    for (MemberDirectory directory : directories) {
                        directory.applyStatusUpdate(update);
                    }
                    for (FriendProfileSession session : sessions) {
                        session.onSettingsUpdated(update);
                    }
                    break;
                }
                case "notice.updated": {
                    org.json.JSONArray items = app.compat.CompatHelper.readArray(data, "items");
                    for (int i = 0; i < items.length(); i++) {
                        SocialNotice notice = SocialNotice.parse(items.getJSONObject(i));
                        for (FriendRequestCenter center : centers) {
                            center.notifyListeners(0, notice);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (ProtocolException | org.json.JSONException ignored) {
            // The next page or profile load brings the change.
        }
    }

    /**
     * A call.updated event ({call, control}): the call goes to the call session's handler (clock
     * offset from the frame's send time, then the call); a call that does not parse is reported there.
     */
    public static void deliverCall(CallSession calls, RealtimeEvent event) {
        try {
            DirectCall call = DirectCall.fromJson(app.compat.CompatHelper.readObject(event.data(), "call"));
            calls.runOnHandler(new app.dispatch.DispatchTask(calls, event, call, 8));
        } catch (ProtocolException error) {
            calls.runOnHandler(new app.dispatch.TaskDispatcher(calls, 20, error));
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

    /** Connection listeners re-read the state on the main thread; a chat waiting for the connection loads. */
    public void notifyStateChanged() {
        ArrayList<PendingAction> listeners;
        synchronized (lock) {
            listeners = new ArrayList<>(connectionListeners);
        }
        for (PendingAction listener : listeners) {
            mainThread.runOnMainThread(new ConnectionListenerTask(listener));
        }
        ImFacade.flushRunnables();
        loadWaitingChat();
        loadWaitingDirectories();
    }

    /**
     * The home snapshot changed: unread listeners and the open pages hear the new totals; a chat opened before its
     * conversation had a row takes the row now (its read tracking starts with it).
     */
    public void notifyHomeChanged() {
        ArrayList events;
        ArrayList<ConversationPage> pages;
        int current;
        HomeSnapshot home;
        ConversationSession chat;
        synchronized (lock) {
            home = homeCache.load();
            events = home == null ? new ArrayList<>()
                    : collectUnreadEvents(new UnreadCounts(home.unreadMessages, home.unreadNotices), false);
            pages = new ArrayList<>(openPages.keySet());
            chat = activeChat;
            current = state;
        }
        if (chat != null && home != null) {
            chat.applyChatInfo(home.findConversation(chat.conversationId));
        }
        dispatchEvents(events);
        for (ConversationPage page : pages) {
            page.applyResult(home, false, current == 6, current == 5, null);
        }
    }

    public void notifySnapshotChanged() {
        notifyHomeChanged();
    }

    // ------------------------------------------------------------------ request registry

    /**
     * Requests in flight by their record: every record type the client sends (loads, sends,
     * directory pages, friend and group operations, ...) is tracked here with the sequence of its
     * current attempt, the auth session it went out with and how many token refreshes it had.
     * Results check their sequence under lock, so a late answer of a replaced attempt is dropped.
     */
    public final IdentityHashMap<Object, TrackedCall> trackedCalls = new IdentityHashMap<>();
    public long callSequence;

    /** Caller holds lock. Records a new attempt of record and returns its sequence. */
    public long track(Object record, SessionTask session, int attempt) {
        long sequence = ++callSequence;
        trackedCalls.put(record, new TrackedCall(sequence, session, attempt));
        return sequence;
    }

    /** Caller holds lock. True while sequence is the current attempt of record. */
    public boolean isTracked(Object record, long sequence) {
        TrackedCall call = trackedCalls.get(record);
        return call != null && call.sequence == sequence;
    }

    /** Caller holds lock. Forgets record; returns its attempt, or null when it was not tracked. */
    public TrackedCall untrack(Object record) {
        return trackedCalls.remove(record);
    }

    /** True for the errors a fresh auth session may cure. */
    public static boolean isTokenError(ProtocolException error) {
        return error.code == ErrorCode.TOKEN_EXPIRED || error.code == ErrorCode.TOKEN_INVALID;
    }

    /**
     * The request of record's attempt sequence failed. A first token error is retried: at once
     * when the client already holds a newer auth session, else after a fresh one was fetched (the
     * record waits in the change batch and TaskCallback resumes it). Any other error, or a second
     * token error, goes to the record's caller.
     */
    public void failTracked(Object record, long sequence, ProtocolException error) {
        SessionTask resendWith = null;
        ChangeAccumulator batch = null;
        synchronized (lock) {
            TrackedCall call = trackedCalls.get(record);
            if (call == null || call.sequence != sequence) {
                return;
            }
            trackedCalls.remove(record);
            if (isTokenError(error) && call.attempt == 0 && state == 6 && activeSession != null && userId != null) {
                if (!activeSession.argument.equals(call.session.argument)) {
                    resendWith = activeSession;
                } else {
                    prepareRefresh(generation, userId, false, false, null, null, null, null);
                    batch = activeAccumulator;
                    ChangeAccumulator.add(batch, record);
                }
            }
        }
        if (resendWith != null) {
            resend(record, resendWith, 1);
        } else if (batch != null) {
            dispatchChanges(batch);
        } else {
            deliverFailure(record, error);
        }
    }

    /** Sends record again with session (after a token refresh). */
    public void resend(Object record, SessionTask session, int attempt) {
        if (record instanceof RemovalRecord) {
            sendLoad((RemovalRecord) record, session, attempt);
        } else if (record instanceof ConversationPageRequest) {
            sendPageRequest((ConversationPageRequest) record, session, attempt);
        } else if (record instanceof MessageRecord) {
            sendInviteRequest((MessageRecord) record, session, attempt);
        } else if (record instanceof SearchRequest) {
            sendSearch((SearchRequest) record, session, attempt);
        } else if (record instanceof ConversationRecord) {
            sendFriendOperation((ConversationRecord) record, session, attempt);
        } else if (record instanceof GroupRequest) {
            sendSlot((GroupRequest) record, session, attempt);
        } else if (record instanceof PendingMessage) {
            sendGroupCreate((PendingMessage) record, session, attempt);
        } else if (record instanceof Subscription) {
            sendUserUpdate((Subscription) record, session, attempt);
        } else if (record instanceof RequestBatch) {
            sendDirectoryPage((RequestBatch) record, session, attempt);
        } else if (record instanceof GroupMemberRecord) {
            sendCenterOperation((GroupMemberRecord) record, session, attempt);
        } else if (record instanceof PendingSend) {
            sendRecall((PendingSend) record, session, attempt);
        } else if (record instanceof OutgoingTask) {
            sendDelete((OutgoingTask) record, session, attempt);
        } else if (record instanceof app.chat2.SessionTask) {
            app.chat2.SessionTask task = (app.chat2.SessionTask) record;
            if (task.owner.needsUpload()) {
                startUpload(task, session);
            } else {
                sendTaskRequest(task, session, attempt);
            }
        } else {
            throw new IllegalArgumentException("Not a request record: " + record.getClass().getName());
        }
    }

    /** Tells record's caller that its request failed for good. */
    public void deliverFailure(Object record, ProtocolException error) {
        if (record instanceof RemovalRecord) {
            RemovalRecord load = (RemovalRecord) record;
            failLoad(load, error);
            continueLoading(load.conversation.id);
        } else if (record instanceof Subscription) {
            Subscription update = (Subscription) record;
            synchronized (lock) {
                if (pendingSubscription == update) {
                    pendingSubscription = null;
                }
                update.ready = true;
                update.lastState = null;
            }
            finishSubscription(update, error);
        } else if (record instanceof PendingMessage) {
            PendingMessage create = (PendingMessage) record;
            synchronized (lock) {
                create.state = null;
            }
            create.sender.deliver(mainThread, create.localId, null, error);
        } else if (record instanceof GroupRequest) {
            GroupRequest slot = (GroupRequest) record;
            synchronized (lock) {
                removeSlot(slot);
            }
            failGroupOperation(slot, error);
        } else if (record instanceof ConversationRecord) {
            ConversationRecord operation = (ConversationRecord) record;
            synchronized (lock) {
                friendOperations.remove(operation.id);
                operation.pendingState = null;
            }
            operation.owner.onOperationFailed(operation.kind, error);
        } else if (record instanceof SearchRequest) {
            SearchRequest search = (SearchRequest) record;
            synchronized (lock) {
                removeSearch(search);
            }
            search.callback.onFailure(error);
        } else if (record instanceof MessageRecord) {
            MessageRecord invite = (MessageRecord) record;
            synchronized (lock) {
                inviteRequests.remove(invite.localId);
                invite.state = null;
            }
            callbacks.post(new DispatchTask3(invite, 1, error));
        } else if (record instanceof ConversationPageRequest) {
            ArrayList waiters;
            synchronized (lock) {
                waiters = removePageRequest((ConversationPageRequest) record);
            }
            completeAll(waiters, error);
        } else if (record instanceof RequestBatch) {
            RequestBatch batch = (RequestBatch) record;
            synchronized (lock) {
                batch.pending = null;
                if (directoryRequests.get(batch.handler) == batch) {
                    directoryRequests.put(batch.handler, null);
                }
            }
            batch.handler.setError(batch.limit, error);
        } else if (record instanceof GroupMemberRecord) {
            failCenterOperation((GroupMemberRecord) record, error);
        } else if (record instanceof PendingSend) {
            failRecall((PendingSend) record, error);
        } else if (record instanceof OutgoingTask) {
            failDelete((OutgoingTask) record, error);
        } else if (record instanceof app.chat2.SessionTask) {
            markSendFailed((app.chat2.SessionTask) record, error);
        } else {
            throw new IllegalArgumentException("Not a request record: " + record.getClass().getName());
        }
    }

    // ------------------------------------------------------------------ chat timelines

    /** Loads in flight by id; one load per conversation runs at a time, the rest wait in order. */
    public final LinkedHashMap<Long, RemovalRecord> pendingLoads = new LinkedHashMap<>();
    public final HashMap<String, java.util.ArrayDeque<RemovalRecord>> queuedLoads = new HashMap<>();
    public long loadSequence;
    /** Increments with every sign-in; tasks of the chat screen compare it to drop stale results. */
    public long sessionEpoch;
    /** The auth session of the ready connection, as the chat screen's tasks record it. */
    public SessionTask account;
    public final TimelineEvents events = new TimelineEvents(this);
    public final TimelineEvents eventSink = events;
    public final TimelineStore sessionHolder = store;
    public final TimelineStore messageStore = store;
    public final OpenConversations openConversations = new OpenConversations(this);

    /** Caller holds lock. Throws unless session is the chat this client has open. */
    public void checkChat(ConversationSession session) throws ProtocolException {
        if (activeChat != session) {
            throw new ProtocolException(ErrorCode.CANCELLED, "The chat page is no longer open");
        }
    }

    /** The newest page of a conversation's messages. */
    public Cancellable loadLatestMessages(String conversationId, SessionCallback callback) {
        return queryMessages(MessageQuery.forConversation(conversationId), callback);
    }

    /** The page before the oldest loaded message; the latest page when nothing is loaded. */
    public Cancellable loadOlderMessages(String conversationId, SessionCallback callback) {
        String before;
        synchronized (lock) {
            ConversationSnapshot3 timeline = store.getTimeline(conversationId);
            before = timeline == null ? null : timeline.firstSeq();
        }
        return queryMessages(before == null ? MessageQuery.forConversation(conversationId)
                : new MessageQuery(conversationId, 3, before, 0L, 0L, 0, null), callback);
    }

    /** The page after the newest loaded message; the latest page when nothing is loaded. */
    public Cancellable loadNewerMessages(String conversationId, SessionCallback callback) {
        String after;
        synchronized (lock) {
            ConversationSnapshot3 timeline = store.getTimeline(conversationId);
            after = timeline == null ? null : timeline.lastSeq();
        }
        return queryMessages(after == null ? MessageQuery.forConversation(conversationId)
                : MessageQuery.afterSeq(conversationId, after), callback);
    }

    /**
     * Loads one page of messages into the conversation's timeline; callback hears the timeline
     * (onOpened) or the error, on the main thread. Loads of one conversation run in order.
     */
    public Cancellable queryMessages(MessageQuery query, SessionCallback callback) {
        return startLoad(query, callback, false);
    }

    /** Starts (or queues) a load; a transient load leaves the timeline store alone. */
    public Cancellable startLoad(MessageQuery query, SessionCallback callback, boolean transientLoad) {
        java.util.Objects.requireNonNull(callback, "callback");
        RemovalRecord load;
        boolean startNow;
        synchronized (lock) {
            if (state != 6 || activeSession == null) {
                mainThread.runOnMainThread(new LoadFailure(callback, unavailableError()));
                return NoOpCancellable.INSTANCE;
            }
            load = new RemovalRecord(++loadSequence, query, ConversationKey.of(query, transientLoad),
                    activeSession, callback, System.currentTimeMillis());
            java.util.ArrayDeque<RemovalRecord> queue = queuedLoads.get(query.conversationId);
            if (queue == null) {
                queue = new java.util.ArrayDeque<>();
                queuedLoads.put(query.conversationId, queue);
            }
            queue.addLast(load);
            startNow = queue.size() == 1;
        }
        if (startNow) {
            sendLoad(load, load.account, 0);
        }
        return new LoadHandle(this, load);
    }

    /** Sends a load with session; attempt 1 marks the resend after a token refresh. */
    public void sendLoad(RemovalRecord load, SessionTask session, int attempt) {
        long sequence;
        synchronized (lock) {
            if (load.cancelled || load.finished) {
                return;
            }
            load.account = session;
            sequence = track(load, session, attempt);
            pendingLoads.put(load.id, load);
        }
        SessionTask owner = new SessionTask(this, load, sequence, 0);
        Cancellable request = http.submitRequest(baseUrl, session, "GET", load.query.toPath(), null, "message list",
                new app.tasks.CaptureSessionTask(load.query, session, baseUrl, 0), new ChatSdkDispatcher(11, (Object) owner));
        synchronized (lock) {
            if (isTracked(load, sequence)) {
                load.inFlight = request;
                return;
            }
        }
        request.cancel();
    }

    /** Caller holds lock. True while task is the current attempt of a load still in flight. */
    public boolean isLoadTaskCurrent(RemovalRecord task, long token) {
        if (!isTracked(task, token) || task.finished || task.cancelled) {
            return false;
        }
        untrack(task);
        return true;
    }

    /** The failure of the HTTP request of a load (ChatSdkDispatcher 11). */
    public void failRemoval(RemovalRecord load, long sequence, ProtocolException error) {
        failTracked(load, sequence, error);
    }

    /** A load failed for good: its caller hears the error and the next load of the conversation starts. */
    public void failLoad(RemovalRecord load, ProtocolException error) {
        synchronized (lock) {
            pendingLoads.remove(load.id);
            load.inFlight = null;
            load.finished = true;
        }
        if (!load.cancelled) {
            mainThread.runOnMainThread(new LoadFailure(load.callback, error));
        }
    }

    /** A load's timeline is ready: its caller hears it on the main thread. */
    public void finishLoad(RemovalRecord load, ConversationSnapshot3 snapshot) {
        if (!load.cancelled) {
            mainThread.runOnMainThread(new ResultDispatch(load.callback, snapshot));
        }
    }

    /** Starts the next waiting load of the conversation, if any. */
    public void continueLoading(String conversationId) {
        RemovalRecord next = null;
        synchronized (lock) {
            java.util.ArrayDeque<RemovalRecord> queue = queuedLoads.get(conversationId);
            while (queue != null && !queue.isEmpty() && (queue.peekFirst().finished || queue.peekFirst().cancelled)) {
                queue.removeFirst();
            }
            if (queue != null && queue.isEmpty()) {
                queuedLoads.remove(conversationId);
            } else if (queue != null) {
                next = queue.peekFirst();
            }
        }
        if (next != null && next.inFlight == null) {
            sendLoad(next, next.account == activeSession || activeSession == null ? next.account : activeSession, 0);
        }
    }

    /** Cancels a load: its callback stays silent, its request stops, the next load starts. */
    public void cancelLoad(RemovalRecord load) {
        Cancellable request;
        synchronized (lock) {
            if (load.finished || load.cancelled) {
                return;
            }
            load.cancelled = true;
            untrack(load);
            pendingLoads.remove(load.id);
            request = load.inFlight;
            load.inFlight = null;
        }
        if (request != null) {
            request.cancel();
        }
        continueLoading(load.conversation.id);
    }

    /** A group conversation the user is no longer a member of (dissolved group). */
    public boolean isMembershipInactive(Conversation conversation) {
        return conversation.type == 2 && conversation.group != null && conversation.group.status != 1;
    }

    /**
     * The home snapshot with conversation put in (or left as it is when the snapshot already holds
     * the same or a newer copy). Returns the same instance when nothing changed.
     */
    public static HomeSnapshot applyConversation(HomeSnapshot home, Conversation conversation, boolean force)
            throws ProtocolException {
        if (home == null) {
            return null;
        }
        Conversation known = home.findConversation(conversation.conversationId);
        if (!force && known != null && (known.equals(conversation) || known.updatedAt > conversation.updatedAt)) {
            return home;
        }
        return home.upsertConversation(conversation);
    }

    /** A loaded conversation row newer than the home snapshot's copy goes into it. */
    public void updateConversation(SessionTask loadAccount, ConversationSnapshot3 snapshot, Conversation conversation) {
        if (conversation == null) {
            return;
        }
        HomeSnapshot home;
        boolean changed = false;
        synchronized (lock) {
            if (loadAccount != activeSession) {
                return;
            }
            HomeSnapshot current = homeCache.load();
            try {
                home = applyConversation(current, conversation, false);
            } catch (ProtocolException ignored) {
                // A row the snapshot cannot take stays out; the next home sync brings it.
                return;
            }
            if (home != null && home != current) {
                homeCache.store(home);
                changed = true;
            }
        }
        if (changed) {
            notifyHomeChanged();
        }
    }

    /** Saves a home snapshot changed by a chat request to the disk cache of the request's user. */
    public void publishHome(SessionTask loadAccount, String serverUrl, HomeSnapshot home) {
        long gen;
        synchronized (lock) {
            gen = generation;
        }
        homeSync.saveSnapshot(gen, serverUrl, ((User) loadAccount.target).userId, home);
    }

    /** Reloads the latest page of a conversation into its timeline. */
    public void refreshConversation(String conversationId, SessionCallback listener) {
        queryMessages(MessageQuery.forConversation(conversationId), listener);
    }

    /** Reloads a conversation a little later (after a load showed its page was already behind). */
    public void scheduleRefresh(SessionTask loadAccount, String conversationId) {
        Schedulers2.scheduler.schedule(new RefreshConversationTask(this, loadAccount, conversationId), 1_000L);
    }

    /** Tells the open chat of a conversation that its timeline changed (realtime or sends). */
    public void publishTimeline(ConversationSnapshot3 snapshot) {
        ConversationSession chat;
        synchronized (lock) {
            chat = activeChat;
        }
        if (chat != null && chat.conversationId.equals(snapshot.conversationId)) {
            chat.onMessagesUpdated(snapshot);
        }
    }

    // ------------------------------------------------------------------ sending messages

    /** Send tasks of this device by client message id, kept until they succeeded or were deleted. */
    public final LinkedHashMap<String, app.chat2.SessionTask> outgoingTasks = new LinkedHashMap<>();
    /** Send tasks with a request in flight, by client message id. */
    public final HashMap<String, app.chat2.SessionTask> pendingMap = new HashMap<>();
    /** Client message ids sent from this device and not yet confirmed. */
    public final java.util.HashSet<String> localIds = new java.util.HashSet<>();
    public final LinkedHashMap<String, RecallTask> recallTasks = new LinkedHashMap<>();
    public final LinkedHashMap<String, DeleteTask> deleteTasks = new LinkedHashMap<>();
    public long sendSequence;

    public void sendText(ConversationSession chat, String conversationId, String text, Mentions mentions,
            ReplyRef quote, ErrorCallback callback) throws ProtocolException {
        OutgoingMessage3 message = OutgoingMessage3.createText(conversationId, java.util.UUID.randomUUID().toString(),
                text, mentions).withReplyRef(quote);
        startSend(chat, message, callback);
    }

    /** Sends a media message once the capability is on; returns its client message id. */
    public String sendMedia(ConversationSession chat, OutgoingMessage3 message, String capability,
            String disabledMessage, ErrorCallback callback) throws ProtocolException {
        if (!hasCapability(capability)) {
            throw new ProtocolException(ErrorCode.CAPABILITY_DISABLED, disabledMessage);
        }
        startSend(chat, message, callback);
        return message.clientMessageId;
    }

    public void sendContactCard(ConversationSession chat, String conversationId, UserIdentity card, ReplyRef quote,
            ErrorCallback callback) throws ProtocolException {
        if (!hasCapability("contact_card")) {
            throw new ProtocolException(ErrorCode.CAPABILITY_DISABLED, "Contact cards are disabled");
        }
        String clientMessageId = java.util.UUID.randomUUID().toString();
        OutgoingMessage3.validateIds(conversationId, clientMessageId);
        startSend(chat, new OutgoingMessage3(conversationId, clientMessageId, MessageType.CONTACT, null, null, null,
                null, null, null, null, null, null, null, java.util.Objects.requireNonNull(card, "card"), quote, false),
                callback);
    }

    /** Sends a failed message again under its client message id. */
    public void retrySend(ConversationSession chat, String conversationId, String clientMessageId,
            ErrorCallback callback) throws ProtocolException {
        OutgoingMessage failed;
        synchronized (lock) {
            checkChat(chat);
            ConversationSnapshot3 timeline = store.getTimeline(conversationId);
            failed = timeline == null ? null : timeline.findOutgoing(clientMessageId);
            app.chat2.SessionTask running = outgoingTasks.get(clientMessageId);
            if (failed == null || failed.status != 2 || (running != null && !running.closed)) {
                throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Only a failed message can be sent again");
            }
        }
        startSend(chat, failed.message, callback);
    }

    /**
     * Puts the message into the timeline as sending, registers its task and sends it (uploading its
     * media first when it needs that).
     */
    public void startSend(ConversationSession chat, OutgoingMessage3 message, ErrorCallback callback)
            throws ProtocolException {
        app.chat2.SessionTask task;
        ConversationSnapshot3 snapshot;
        OutgoingMessage outgoing;
        long epoch;
        String user;
        synchronized (lock) {
            checkChat(chat);
            if (!isReady()) {
                throw new ProtocolException(ErrorCode.CANCELLED, "Sending messages requires a ready session");
            }
            checkConversation(message.conversationId);
            outgoing = OutgoingMessage.create(message, System.currentTimeMillis());
            snapshot = store.replaceOutgoingMessage(outgoing);
            SendListener listener = new SendListener(this, chat, callback);
            task = new app.chat2.SessionTask(++sendSequence, activeSession, message,
                    new ConversationKey(message.conversationId, 0, null, message.clientMessageId, false),
                    listener, generation);
            listener.task = task;
            task.ready = true;
            outgoingTasks.put(message.clientMessageId, task);
            localIds.add(message.clientMessageId);
            epoch = sessionEpoch;
            user = userId;
        }
        events.dispatchTimeline(epoch, clientId, user, snapshot);
        publishOutgoing(task, snapshot, outgoing);
        resumeSend(task, task.listener);
    }

    /** Caller holds lock. True while task is the registered, unfinished send of its message. */
    public boolean isTaskActive(app.chat2.SessionTask task) {
        return !task.closed && outgoingTasks.get(task.owner.clientMessageId) == task;
    }

    /**
     * Continues a send with session: a video still being prepared waits for the chat to hand it
     * over, media without an attachment is uploaded first, anything else is sent.
     */
    public void resumeSend(app.chat2.SessionTask task, SessionTask session) {
        OutgoingMessage3 message = task.owner;
        if (message.preparing) {
            return;
        }
        if (message.needsUpload()) {
            startUpload(task, session);
            return;
        }
        sendTaskRequest(task, session, 0);
    }

    /** Sends the message of task with session (POST /app/sdk/messages/send). */
    public void sendTaskRequest(app.chat2.SessionTask task, SessionTask session, int attempt) {
        long sequence;
        synchronized (lock) {
            if (task.closed || task.generation != generation) {
                return;
            }
            task.listener = session;
            sequence = track(task, session, attempt);
            pendingMap.put(task.conversation.localId, task);
        }
        Cancellable request;
        try {
            if (task.existingMessage != null) {
                request = http.submitRequest(baseUrl, session, "POST", "/app/sdk/messages/forward",
                        ChatRequestBuilder.encodeFields("source_conversation_id", task.existingMessage.conversationId,
                                "mid", task.existingMessage.messageId, "conversation_id", task.owner.conversationId,
                                "client_message_id", task.owner.clientMessageId),
                        "message forward", new MessageActionHandler(task.owner, 8, session),
                        new ChatSdkDispatcher(14, (Object) new CursorUpdate(this, task, sequence)));
            } else {
                request = requests.sendMessage(baseUrl, session, task.owner, new CursorUpdate(this, task, sequence));
            }
        } catch (RuntimeException error) {
            failTracked(task, sequence, new ProtocolException(ErrorCode.INVALID_ARGUMENT,
                    "Message is not ready to send", error, 0));
            return;
        }
        synchronized (lock) {
            if (isTracked(task, sequence)) {
                task.handle = request;
                return;
            }
        }
        request.cancel();
    }

    /** Caller holds lock. Claims the reply of attempt token of a send task (only once). */
    public boolean isSendTaskCurrent(app.chat2.SessionTask task, long token) {
        if (!isTracked(task, token) || task.closed) {
            return false;
        }
        untrack(task);
        return true;
    }

    /** The request of a send failed (ChatSdkDispatcher 14). */
    public void failCursorUpdate(app.chat2.SessionTask task, long version, ProtocolException error) {
        failTracked(task, version, error);
    }

    /** The reply of a send could not be applied. */
    public void failSendTask(app.chat2.SessionTask task, long token, ProtocolException error) {
        markSendFailed(task, error);
    }

    /** Fails a send task that has no request of its own in flight (a failed upload or preparation). */
    public void failTask(app.chat2.SessionTask task, ProtocolException error) {
        synchronized (lock) {
            untrack(task);
        }
        markSendFailed(task, error);
    }

    /** The message of a failed send shows as failed; its caller hears the error. */
    public void markSendFailed(app.chat2.SessionTask task, ProtocolException error) {
        ConversationSnapshot3 snapshot = null;
        OutgoingMessage failed = null;
        long epoch;
        String user;
        synchronized (lock) {
            if (task.closed) {
                return;
            }
            pendingMap.remove(task.conversation.localId);
            task.handle = null;
            ConversationSnapshot3 timeline = store.getTimeline(task.conversation.id);
            OutgoingMessage current = timeline == null ? null : timeline.findOutgoing(task.owner.clientMessageId);
            if (current != null && current.status != 3) {
                failed = new OutgoingMessage(task.owner, current.createdAt, 2, current.uploadProgress, null);
                snapshot = store.replaceOutgoingMessage(failed);
            }
            epoch = sessionEpoch;
            user = userId;
        }
        if (snapshot != null) {
            events.dispatchTimeline(epoch, clientId, user, snapshot);
            publishOutgoing(task, snapshot, failed);
        }
        // Closed after the queued failed state is delivered (DispatchTask 11 drops updates of a closed task).
        mainThread.runOnMainThread(() -> finishSend(task, error));
    }

    /** Ends a send: the task closes and its caller hears the result on the main thread. */
    public void finishSend(app.chat2.SessionTask task, ProtocolException error) {
        synchronized (lock) {
            if (task.closed) {
                return;
            }
            task.closed = true;
            task.handle = null;
            pendingMap.remove(task.conversation.localId);
            if (error == null && outgoingTasks.get(task.owner.clientMessageId) == task) {
                outgoingTasks.remove(task.owner.clientMessageId);
            }
        }
        mainThread.runOnMainThread(new SendFinish(task.sendListener, error));
    }

    /** Caller holds lock. Forgets a finished send task. */
    public void removeTask(app.chat2.SessionTask task) {
        if (outgoingTasks.get(task.owner.clientMessageId) == task && task.finished) {
            untrack(task);
        }
    }

    /** Caller holds lock. The client message id is no longer awaiting its confirmation. */
    public void releaseLocalId(String clientMessageId) {
        localIds.remove(clientMessageId);
    }

    /** Caller holds lock. Drops a confirmed message's outgoing copy wherever a timeline still holds it. */
    public void forgetLocalId(String clientMessageId) {
        for (ConversationSnapshot3 timeline : new ArrayList<>(store.conversations.values())) {
            OutgoingMessage left = timeline.findOutgoing(clientMessageId);
            if (left != null && left.status != 2) {
                ArrayList<OutgoingMessage> outgoing = new ArrayList<>(timeline.outgoing);
                outgoing.remove(left);
                store.put(timeline.withOutgoing(outgoing));
            }
        }
    }

    /** Caller holds lock. The conversation a send reply belongs to, when account is still current. */
    public String sendContext(SessionTask sendAccount, String conversationId) {
        return conversationId;
    }

    /** Tells the send task's listener about its outgoing message, on the main thread. */
    public void publishOutgoing(app.chat2.SessionTask task, ConversationSnapshot3 snapshot, OutgoingMessage message) {
        mainThread.runOnMainThread(new app.tasks.DispatchTask(this, task, snapshot, message, 11));
    }

    /** Uploads the media of a send task (PairHolder 28); the upload's result continues the send. */
    public void startUpload(app.chat2.SessionTask task, SessionTask session) {
        codec.PairHolder uploader = (codec.PairHolder) mediaResolver;
        OutgoingMessage3 message = task.owner;
        long sequence;
        synchronized (lock) {
            if (task.closed || task.generation != generation) {
                return;
            }
            task.listener = session;
            sequence = track(task, session, 0);
        }
        CancellableRequest upload;
        try {
            upload = uploader.startUpload(baseUrl, session, message.type, message.localUri,
                    message.type == MessageType.VIDEO ? message.thumbnailUri : null, message.uploadLimit,
                    new CursorRef(this, task, sequence));
        } catch (RuntimeException error) {
            failTracked(task, sequence, new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Media cannot be uploaded", error, 0));
            return;
        }
        synchronized (lock) {
            if (isTracked(task, sequence)) {
                task.handle = upload;
                return;
            }
        }
        upload.cancel();
    }

    /** Caller holds stateLock. True while version is the current attempt of an unfinished task. */
    public boolean isTaskCurrent(app.chat2.SessionTask task, long version) {
        return isTracked(task, version) && !task.closed;
    }

    /** The media of task is uploaded: the message goes out with the session of the upload. */
    public void continueTask(app.chat2.SessionTask task, SessionTask session) {
        synchronized (lock) {
            untrack(task);
        }
        resumeSend(task, session);
    }

    /** The upload (attempt version) of task failed. */
    public void failTask(app.chat2.SessionTask task, long version, ProtocolException error) {
        failTracked(task, version, error);
    }

    /** The outgoing message of task changed (upload progress or its attachment). */
    public void publishMessageUpdate(app.chat2.SessionTask task, ConversationSnapshot3 snapshot, OutgoingMessage message) {
        publishOutgoing(task, snapshot, message);
    }

    // ------------------------------------------------------------------ opening a chat

    /**
     * Opens the chat page of a conversation (replacing the one open before), centred on messageId
     * when given. The timeline the client already holds is shown at once; the page of messages is
     * loaded now when the connection is ready, else as soon as it is.
     */
    public ConversationSession openChat(String conversationId, String messageId) throws ProtocolException {
        checkConversation(conversationId);
        if (messageId != null && !MessageQuery.isValidSeq(messageId, false)) {
            throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "messageId is invalid");
        }
        ConversationSession previous;
        long gen;
        boolean ready;
        User user;
        ConversationSnapshot3 cached;
        int unread;
        synchronized (lock) {
            user = cachedLogin != null ? cachedLogin : requestedUser;
            if (user == null) {
                throw new ProtocolException(ErrorCode.NOT_LOGGED_IN, "No user is signed in");
            }
            previous = activeChat;
            activeChat = null;
            gen = generation;
            ready = state == 6 && activeSession != null;
            cached = store.getTimeline(conversationId);
            HomeSnapshot home = homeCache.load();
            unread = home == null ? 0 : home.unreadCountFor(conversationId);
        }
        if (previous != null) {
            previous.close();
        }
        ReadCursor cursor = cursors.startGeneration(gen, conversationId, messageId == null);
        ConversationSession chat = new ConversationSession(this, mainThread, System.currentTimeMillis(), conversationId,
                unread, user, cursor, ready, cached, messageId);
        boolean current;
        synchronized (lock) {
            current = generation == gen;
            if (current) {
                activeChat = chat;
            }
        }
        if (!current) {
            cursor.close();
            throw new ProtocolException(ErrorCode.CANCELLED, "The connection changed while the chat opened");
        }
        // The conversation row the client holds starts the chat's read and unread tracking.
        chat.applyChatInfo(findConversation(conversationId));
        if (ready) {
            chat.loadLatest();
        }
        return chat;
    }

    /** The open chat waited for the connection: load its page now that the client is ready. */
    public void loadWaitingChat() {
        ConversationSession chat;
        synchronized (lock) {
            chat = state == 6 && activeSession != null ? activeChat : null;
        }
        if (chat != null && chat.getState().snapshot == null) {
            chat.loadLatest();
        }
    }

    /**
     * Tells the peer of a direct chat that the user is typing, or stopped (over the socket). A repeat is dropped, but
     * typing goes out again once TYPING_RENEW_MILLIS passed, before the peer's indicator expires.
     */
    public void updateTyping(ConversationSession chat, String conversationId, boolean typing) {
        long gen;
        long now = System.currentTimeMillis();
        synchronized (lock) {
            if (activeChat != chat || state != 6) {
                return;
            }
            if (typing == typingActive && conversationId.equals(typingConversation)
                    && !(typing && now - typingSentAt >= TYPING_RENEW_MILLIS)) {
                return;
            }
            typingActive = typing;
            typingConversation = conversationId;
            typingSentAt = now;
            gen = generation;
        }
        transport.manager.sendTyping(gen, conversationId, typing);
    }

    /** The conversation the typing state was last sent for, and whether it said typing. */
    public String typingConversation;
    public boolean typingActive;
    /** When the typing state was last sent. */
    public long typingSentAt;
    /** How long a sent typing lasts before it is sent again (the server's typing expires; the stand-in's in 10 s). */
    public static final long TYPING_RENEW_MILLIS = 5_000L;

    // ------------------------------------------------------------------ conversation state (read, pin, mute, hide)

    /** Queues conversation-state requests per conversation (ConversationStore mode 1). */
    public ConversationStore stateRequests;
    /** Event ids of changes applied from REST replies, so their realtime echo is not applied twice. */
    public final LinkedHashMap<String, Long> pendingRequests = new LinkedHashMap<>();
    /** Event ids of changes applied from realtime frames. */
    public final LinkedHashMap<String, Long> pendingAcks = new LinkedHashMap<>();
    /** How many applied event ids each map keeps. */
    public static final int KEPT_EVENT_IDS = 256;
    /** The timeline disk cache as the conversation-state replies update it. */
    public final TimelineCache conversationCache = new TimelineCache(this);

    /**
     * Sends one conversation-state change for the signed-in user; callback hears null once the
     * server applied it (and the home snapshot shows it), or the error.
     */
    public void submitConversationState(String conversationId, app.settings.ConversationSettingUpdate update,
            ErrorCallback callback) {
        PendingOperation operation;
        synchronized (lock) {
            if (state != 6 || activeSession == null) {
                operation = null;
            } else {
                operation = new PendingOperation(generation, activeSession, conversationId, update, callback, 0);
            }
        }
        if (operation == null) {
            completeCallbacks(generation, callbacksOf(callback), unavailableError());
            return;
        }
        retryOperation(operation);
    }

    /** Sends (or resends with a fresh session) a conversation-state change. */
    public void retryOperation(PendingOperation operation) {
        try {
            stateRequests.replaceRequest(operation.generation, baseUrl, operation.session, operation.conversationId,
                    operation.settingUpdate, new ConversationLoadTask(this, operation));
        } catch (IllegalArgumentException error) {
            completeCallbacks(operation.generation, callbacksOf(operation.callback),
                    new ProtocolException(ErrorCode.INVALID_ARGUMENT, error.getMessage()));
        }
    }

    /** The user has read a conversation up to seq (the read cursor of the open chat). */
    public void sendReadPosition(long gen, String conversationId, String seq, ErrorCallback callback) {
        boolean current;
        synchronized (lock) {
            current = generation == gen;
        }
        if (!current) {
            completeCallbacks(gen, callbacksOf(callback), cancelledError());
            return;
        }
        submitConversationState(conversationId, app.settings.ConversationSettingUpdate.readUpTo(seq), callback);
    }

    /**
     * Caller holds lock. Adds a request to the batch that waits for a fresh auth session and
     * returns the retry to start when a new batch began (null when one is already waiting).
     */
    public CallRetry createCall(long gen, String user, boolean changed, boolean needsRefresh,
            PendingOperation operation, RemovalRecord load, app.chat2.SessionTask task, CallRequest call) {
        ChangeAccumulator batch = prepareRefresh(gen, user, changed, needsRefresh, operation, load, task, call);
        return batch == null ? null : new CallRetry(batch);
    }

    /** Asks for the fresh auth session of a retry batch. */
    public void startCall(CallRetry retry) {
        dispatchChanges(retry.batch);
    }

    /** Caller holds lock. Records an event id as applied from a REST reply. */
    public void completeRequest(String eventId) {
        rememberEvent(pendingRequests, eventId);
    }

    /** Caller holds lock. Records an event id as applied (its realtime echo is skipped). */
    public void completeAck(String eventId) {
        rememberEvent(pendingAcks, eventId);
    }

    public static void rememberEvent(LinkedHashMap<String, Long> applied, String eventId) {
        applied.put(eventId, System.currentTimeMillis());
        while (applied.size() > KEPT_EVENT_IDS) {
            applied.remove(applied.keySet().iterator().next());
        }
    }

    /** Caller holds lock. True when the change of eventId was applied already. */
    public boolean isEventApplied(String eventId) {
        return eventId != null && (pendingRequests.containsKey(eventId) || pendingAcks.containsKey(eventId));
    }

    /**
     * Caller holds lock. The callers waiting for the home snapshot to catch up with the server (a
     * refresh they asked for): a reply that updated it answers them.
     */
    public ArrayList collectWaiters(HomeSnapshot home, boolean failed) {
        ArrayList waiting = new ArrayList<>();
        if (home != null && !failed) {
            waiting.addAll(pendingQueue);
            pendingQueue.clear();
        }
        return waiting;
    }

    /** Runs collected waiters with success. */
    public void runCallbacks(ArrayList waiters) {
        completeCallbacks(generation, waiters, null);
    }

    /** Saves the home snapshot of user to the disk cache. */
    public void persistHome(long gen, String user, HomeSnapshot home) {
        homeSync.saveSnapshot(gen, baseUrl, user, home);
    }

    /** Forgets what is cached about a conversation's peer (a friend or a group), so it is read again. */
    public void refreshPeer(String targetId, int type) {
        synchronized (lock) {
            knownPeers.remove(targetId);
        }
    }

    /** Tells the open chat about a conversation's changed timeline. */
    public void publishConversation(long gen, ConversationSnapshot3 timeline, Object reason) {
        if (gen == generation) {
            publishTimeline(timeline);
        }
    }

    /** The server's counts may be off: the whole home snapshot is fetched again. */
    public void requestFullSync() {
        refreshHome();
    }

    // ------------------------------------------------------------------ records resumed or failed by a change batch (TaskCallback)

    /** Loads by id, as the change batch removes them when it fails. */
    public final LinkedHashMap<Long, RemovalRecord> removalsById = pendingLoads;
    /** The current-user update a failed change batch gave up on (TaskCallback clears it). */
    public Subscription activeSubscription;

    public void resendOperation(PendingOperation operation) {
        retryOperation(operation);
    }

    public void completeRemoval(RemovalRecord load, SessionTask session, boolean refreshed) {
        resend(load, session, 1);
    }

    public void closeSession(app.chat2.SessionTask task, SessionTask session) {
        resend(task, session, 1);
    }

    public void finishPendingSend(PendingSend send, SessionTask session) {
        resend(send, session, 1);
    }

    public void finishOutgoingTask(OutgoingTask task, SessionTask session) {
        resend(task, session, 1);
    }

    public void resumeCallRequest(CallRequest request, SessionTask session) {
        resend(request, session, 1);
    }

    public void resumeRequestBatch(RequestBatch batch, SessionTask session) {
        resend(batch, session, 1);
    }

    public void completeCallOptions(SearchRequest options, SessionTask session) {
        resend(options, session, 1);
    }

    public void resumeCallState(CallState2 search, SessionTask session) {
        resend(search, session, 1);
    }

    public void resumeConversationRecord(ConversationRecord record, SessionTask session) {
        resend(record, session, 1);
    }

    public void resumeGroupMember(GroupMemberRecord record, SessionTask session) {
        resend(record, session, 1);
    }

    public void resumePendingMessage(PendingMessage record, SessionTask session) {
        resend(record, session, 1);
    }

    public void resumeOutgoingMessage(GroupRequest request, SessionTask session) {
        resend(request, session, 1);
    }

    public void resumeMessageRecord(MessageRecord record, SessionTask session) {
        resend(record, session, 1);
    }

    public void resumeSubscription(Subscription subscription, SessionTask session) {
        resend(subscription, session, 1);
    }

    /** Caller holds lock. True when the load is still waiting (the batch may fail it). */
    public boolean tryRemove(RemovalRecord load) {
        return !load.finished && !load.cancelled && pendingLoads.get(load.id) == load;
    }

    /** A load the change batch gave up on: its caller hears the error. */
    public void failRemoval(RemovalRecord load, ProtocolException error) {
        synchronized (lock) {
            load.inFlight = null;
            load.finished = true;
        }
        mainThread.runOnMainThread(new LoadFailure(load.callback, error));
    }

    /** The loads of a conversation go on after one was given up. */
    public void releaseListener(String conversationId) {
        continueLoading(conversationId);
    }

    public void failSession(app.chat2.SessionTask task, ProtocolException error) {
        deliverFailure(task, error);
    }

    public void failPendingSend(PendingSend send, ProtocolException error) {
        deliverFailure(send, error);
    }

    public void failOutgoingTask(OutgoingTask task, ProtocolException error) {
        deliverFailure(task, error);
    }

    public void failCallRequest(CallRequest request, ProtocolException error) {
        deliverFailure(request, error);
    }

    public void failRequestBatch(RequestBatch batch, ProtocolException error) {
        deliverFailure(batch, error);
    }

    public void failCallOptions(SearchRequest options, ProtocolException error) {
        deliverFailure(options, error);
    }

    public void failCallState(CallState2 search, ProtocolException error) {
        deliverFailure(search, error);
    }

    public void failConversationRecord(ConversationRecord record, ProtocolException error) {
        deliverFailure(record, error);
    }

    public void failGroupMember(GroupMemberRecord record, ProtocolException error) {
        deliverFailure(record, error);
    }

    public void failPendingMessage(PendingMessage record, ProtocolException error) {
        deliverFailure(record, error);
    }

    public void failOutgoingMessage(GroupRequest request, ProtocolException error) {
        deliverFailure(request, error);
    }

    public void failMessageRecord(MessageRecord record, ProtocolException error) {
        deliverFailure(record, error);
    }

    /** Caller holds lock. True when the subscription is the update the batch still holds. */
    public boolean tryCloseSubscription(Subscription subscription) {
        return pendingSubscription == subscription && !subscription.ready;
    }

    public void failSubscription(Subscription subscription, ProtocolException error) {
        deliverFailure(subscription, error);
    }

    // ------------------------------------------------------------------ conversation list pages

    /** The sync that runs while conversation list pages are open (the page load in flight). */
    public PageSync pageSync;
    /** The conversation page (GET /app/sdk/conversations?cursor=) in flight, if any. */
    public ConversationPageRequest pendingPageRequest;
    /** Conversations being removed locally; a page that arrives meanwhile does not bring them back. */
    public final LinkedHashMap<String, Object> removingConversations = new LinkedHashMap<>();

    /** Caller holds lock. Registers an open page with the page sync, starting the sync for the first page. */
    public void addToPageSync(ConversationPage page) {
        if (pageSync == null) {
            pageSync = new PageSync(new PageSyncHandle(this));
        }
        pageSync.pages.add(page);
    }

    /** Caller holds lock. The last page closed: the sync ends; the returned handle stops its load. */
    public Cancellable stopPageSync() {
        PageSync sync = pageSync;
        pageSync = null;
        return sync == null ? NoOpCancellable.INSTANCE : sync.sync;
    }

    /** Cancels the conversation page load in flight (the page sync stopped). */
    public void cancelPageRequest() {
        Cancellable request;
        ConversationPageRequest page;
        synchronized (lock) {
            page = pendingPageRequest;
            pendingPageRequest = null;
            if (page == null) {
                return;
            }
            untrack(page);
            request = page.pending;
            page.pending = null;
        }
        if (request != null) {
            request.cancel();
        }
    }

    /** Pull to refresh: the home snapshot is fetched again; the page hears the outcome. */
    public void refreshConversations(ConversationPage page) {
        long gen;
        int current;
        SessionTask session;
        synchronized (lock) {
            gen = generation;
            current = state;
            session = current == 6 ? activeSession : null;
        }
        if (session == null) {
            page.applyResult(homeCache.load(), false, false, current == 5, unavailableError());
            return;
        }
        refreshHome(gen, session, new PageRefresh(this, page));
    }

    /** Shows a page the current snapshot and connection flags. */
    public void refreshPage(ConversationPage page, ProtocolException error) {
        int current;
        HomeSnapshot home;
        synchronized (lock) {
            current = state;
            home = homeCache.load();
        }
        page.applyResult(home, false, current == 6, current == 5, error);
    }

    /**
     * Loads the next page of conversations into the home snapshot (HomeSnapshotStore 21). A page
     * that asks while one is in flight waits for the same request.
     */
    public void loadMoreConversations(ConversationPage page) {
        ConversationPageRequest request;
        SessionTask session;
        boolean send;
        synchronized (lock) {
            HomeSnapshot home = homeCache.load();
            if (state != 6 || activeSession == null || home == null) {
                request = null;
                session = null;
                send = false;
            } else if (!home.hasMore || home.nextCursor == null) {
                request = null;
                session = activeSession;
                send = false;
            } else if (pendingPageRequest != null) {
                pendingPageRequest.waiters.add(page);
                return;
            } else {
                request = new ConversationPageRequest(home.nextCursor, new java.util.HashSet<>(removingConversations.keySet()),
                        baseUrl, activeSession);
                request.waiters.add(page);
                pendingPageRequest = request;
                session = activeSession;
                send = true;
            }
        }
        if (request == null) {
            page.setError(session == null ? unavailableError() : null);
            return;
        }
        if (send) {
            sendPageRequest(request, session, 0);
        }
    }

    public void sendPageRequest(ConversationPageRequest request, SessionTask session, int attempt) {
        long sequence;
        synchronized (lock) {
            if (pendingPageRequest != request) {
                return;
            }
            sequence = track(request, session, attempt);
            request.sequence = sequence;
        }
        Cancellable call = requests.listDirectConversations(baseUrl, session, request.stateId,
                new SessionTask(this, request, sequence, 0));
        synchronized (lock) {
            if (isTracked(request, sequence)) {
                request.pending = call;
                return;
            }
        }
        call.cancel();
    }

    /** Caller holds lock. True while request is the page load in flight. */
    public boolean isCurrentPageRequest(ConversationPageRequest request) {
        if (pendingPageRequest != request || !isTracked(request, request.sequence)) {
            return false;
        }
        untrack(request);
        return true;
    }

    /** Caller holds lock. Ends a page load; returns the pages waiting for it. */
    public ArrayList removePageRequest(ConversationPageRequest request) {
        if (pendingPageRequest == request) {
            pendingPageRequest = null;
        }
        request.pending = null;
        ArrayList waiters = new ArrayList<>(request.waiters);
        request.waiters.clear();
        return waiters;
    }

    public void failPageRequest(ConversationPageRequest request, long sequence, ProtocolException error) {
        failTracked(request, sequence, error);
    }

    /** Tells the pages that waited for a page load how it went (null = loaded). */
    public static void completeAll(ArrayList waiters, ProtocolException error) {
        for (Object waiter : waiters) {
            ConversationPage page = (ConversationPage) waiter;
            if (error != null) {
                page.setError(error);
            } else {
                page.owner.refreshPage(page, null);
            }
        }
    }

    /**
     * Caller holds lock. The snapshot without the conversations removed meanwhile (the request's
     * options): a page read before the removal must not bring them back.
     */
    public NormalizedHome normalizeSnapshot(HomeSnapshot home, Object options, boolean keepRemoved, boolean fromPage) {
        HomeSnapshot result = home;
        if (!keepRemoved && options instanceof java.util.Set) {
            for (Object removed : (java.util.Set) options) {
                result = result.removeConversation((String) removed);
            }
        }
        return new NormalizedHome(result, result != home);
    }

    /** Saves a home snapshot to the disk cache of user under the server URL scope. */
    public void persistSnapshot(String scope, String user, HomeSnapshot home) {
        long gen;
        synchronized (lock) {
            gen = generation;
        }
        homeSync.saveSnapshot(gen, scope, user, home);
    }

    /** Changes one conversation's state (pin, mute, hide, ...) from the conversation list. */
    public void changeConversationState(ConversationPage page, String conversationId,
            app.settings.ConversationSettingUpdate update, ErrorCallback listener) {
        submitConversationState(conversationId, update, listener);
    }

    // ------------------------------------------------------------------ directories (contacts, groups, group members)

    /** Kind of a directory's page request: 1 first page, 2 reload, 3 next page, 5 member search. */
    public static final int DIRECTORY_INITIAL = 1;

    /**
     * Loads a page of a directory: friends (GET /app/sdk/friends), joined groups (/groups) or a
     * group's members (/groups/members, with the search query). A new request of a directory
     * replaces the one in flight.
     */
    public void requestDirectoryPage(MemberDirectory directory, int operation, String token) {
        RequestBatch batch;
        SessionTask session;
        CancellableRequest replaced = null;
        synchronized (lock) {
            if (!directoryRequests.containsKey(directory)) {
                return;
            }
            session = state == 6 ? activeSession : null;
            if (session == null) {
                batch = null;
            } else {
                RequestBatch previous = (RequestBatch) directoryRequests.get(directory);
                if (previous != null) {
                    previous.closed = true;
                    untrack(previous);
                    replaced = previous.pending;
                    previous.pending = null;
                }
                batch = new RequestBatch(++callSequence, session, directory, operation, token);
                directoryRequests.put(directory, batch);
            }
        }
        if (replaced != null) {
            replaced.cancel();
        }
        if (batch == null) {
            directory.setError(operation, unavailableError());
            return;
        }
        sendDirectoryPage(batch, session, 0);
    }

    public void sendDirectoryPage(RequestBatch batch, SessionTask session, int attempt) {
        long sequence;
        synchronized (lock) {
            if (batch.closed || directoryRequests.get(batch.handler) != batch) {
                return;
            }
            batch.session = session;
            sequence = track(batch, session, attempt);
            batch.sequence = sequence;
        }
        MemberDirectory directory = batch.handler;
        OperationRequest operation = new OperationRequest(this, batch, sequence, directory.kind);
        CancellableRequest call;
        switch (directory.kind) {
            case 1:
                call = requests.listFriends(baseUrl, session, batch.key, operation);
                break;
            case 2:
                call = requests.listGroups(baseUrl, session, batch.key, operation);
                break;
            default:
                call = requests.listGroupMembers(baseUrl, session, directory.groupId, batch.key,
                        batch.limit == 5 ? directory.getSearchQuery() : null, operation);
                break;
        }
        synchronized (lock) {
            if (isTracked(batch, sequence)) {
                batch.pending = call;
                return;
            }
        }
        call.cancel();
    }

    /** A directory page arrived (HomeSnapshotStore 26): the directory shows it. */
    public static void completeOperation(ChatClient client, RequestBatch batch, long sequence, DirectoryPage page) {
        synchronized (client.lock) {
            if (!client.isTracked(batch, sequence) || batch.closed) {
                return;
            }
            client.untrack(batch);
            batch.pending = null;
            if (client.directoryRequests.get(batch.handler) == batch) {
                client.directoryRequests.put(batch.handler, null);
            }
        }
        batch.handler.applyPage(batch.limit, page);
        if (batch.handler.kind == 1 && batch.limit != 3 && client.contextHolder != null) {
            ((codec.PairHolder) client.contextHolder).saveDirectoryPage(client.baseUrl, client.getCurrentUserId(), page);
        }
    }

    /** A directory page failed (HomeSnapshotStore 26). */
    public void failOperation(RequestBatch batch, long sequence, ProtocolException error) {
        failTracked(batch, sequence, error);
    }

    /** Starts the first page of the directories opened before the connection was ready. */
    public void loadWaitingDirectories() {
        ArrayList<MemberDirectory> waiting = new ArrayList<>();
        synchronized (lock) {
            if (state != 6) {
                return;
            }
            for (Map.Entry<MemberDirectory, Object> entry : directoryRequests.entrySet()) {
                if (entry.getValue() == null && !entry.getKey().loaded) {
                    waiting.add(entry.getKey());
                }
            }
        }
        for (MemberDirectory directory : waiting) {
            requestDirectoryPage(directory, DIRECTORY_INITIAL, null);
        }
    }

    // ------------------------------------------------------------------ group invitations (issue, preview, join)

    /** Invitation requests by the token of their handle. */
    public final HashMap<Long, MessageRecord> inviteRequests = new HashMap<>();

    /**
     * Issues an invitation of a group (kind 1, idOrPayload the group id), previews one (kind 2,
     * the token or QR payload) or joins through one (kind 3, with requestId). callback hears the
     * GroupInviteQr, or the error, on the main thread, unless the returned handle was closed first.
     */
    public ReleasableHandle requestGroupInvite(int kind, String idOrPayload, String requestId, ResultCallback3 callback)
            throws ProtocolException {
        java.util.Objects.requireNonNull(idOrPayload, "payload");
        java.util.Objects.requireNonNull(callback, "callback");
        if (kind == 1) {
            checkGroupId(idOrPayload);
        } else {
            GroupInviteQr.parseInviteToken(idOrPayload);
        }
        MessageRecord record;
        SessionTask session;
        synchronized (lock) {
            if (state != 6 || activeSession == null) {
                throw unavailableError();
            }
            session = activeSession;
            long token = ++callSequence;
            record = new MessageRecord(token, token, session, new ReleasableHandle(this, token), kind, idOrPayload,
                    requestId, callback);
            inviteRequests.put(token, record);
        }
        sendInviteRequest(record, session, 0);
        return record.sender;
    }

    /** Joins a group through an invitation (ImFacade.joinGroupByInvitation): kind 3 of requestGroupInvite. */
    public ReleasableHandle joinGroup(int kind, String payload, String requestId, ResultCallback3 callback)
            throws ProtocolException {
        return requestGroupInvite(kind, payload, requestId, callback);
    }

    public void sendInviteRequest(MessageRecord record, SessionTask session, int attempt) {
        long sequence;
        synchronized (lock) {
            if (record.cancelled || inviteRequests.get(record.localId) != record) {
                return;
            }
            record.listener = session;
            sequence = track(record, session, attempt);
            record.lastSeq = sequence;
        }
        SessionTask operation = new SessionTask(this, record, sequence, 0);
        CancellableRequest call;
        try {
            if (record.kind == 3) {
                call = requests.joinGroupByInvite(baseUrl, session, record.body, record.extra, operation);
            } else if (record.kind == 1) {
                call = requests.sendGroupInvite(baseUrl, session, "/app/sdk/groups/invite",
                        ChatRequestBuilder.encodeField("group_id", record.body), 1, record.body, operation);
            } else {
                call = requests.sendGroupInvite(baseUrl, session, "/app/sdk/groups/invite-preview",
                        ChatRequestBuilder.encodeField("token", GroupInviteQr.parseInviteToken(record.body)), 2,
                        record.body, operation);
            }
        } catch (ProtocolException | IllegalArgumentException error) {
            failTracked(record, sequence, new ProtocolException(ErrorCode.INVALID_ARGUMENT, error.getMessage()));
            return;
        }
        synchronized (lock) {
            if (isTracked(record, sequence)) {
                record.state = call;
                return;
            }
        }
        call.cancel();
    }

    /** Caller holds lock. True while seq is the current attempt of an invitation request. */
    public boolean isActive(MessageRecord record, long seq) {
        return isTracked(record, seq) && !record.cancelled;
    }

    /** Caller holds lock. The invitation request is answered. */
    public void removeRecord(MessageRecord record) {
        untrack(record);
        inviteRequests.remove(record.localId);
        record.state = null;
    }

    public void failMessage(MessageRecord record, long seq, ProtocolException error) {
        failTracked(record, seq, error);
    }

    /** The handle of a request was closed: the request stops and its callback stays silent. */
    public void release(long token) {
        CancellableRequest call = null;
        synchronized (lock) {
            MessageRecord record = inviteRequests.remove(token);
            if (record != null) {
                record.cancelled = true;
                untrack(record);
                call = record.state;
                record.state = null;
            }
        }
        if (call != null) {
            call.cancel();
        }
    }

    /** A group's state changed by a request this client made: open group pages show it. */
    public void notifyState(long requestId, GroupState group) {
        if (group == null) {
            return;
        }
        ArrayList<GroupProfileSession> sessions;
        synchronized (lock) {
            sessions = new ArrayList<>(groupSessions.keySet());
        }
        for (GroupProfileSession session : sessions) {
            session.applyRemoteState(group);
        }
    }

    // ------------------------------------------------------------------ unified search

    /** A new search of a search session (SearchSession.search): its first answer goes to the caller. */
    public void startSearch(SearchSession session, long generation, String query) {
        SearchRequest request;
        Cancellable replaced = null;
        synchronized (lock) {
            if (!searchRequests.containsKey(session)) {
                return;
            }
            SearchRequest previous = (SearchRequest) searchRequests.get(session);
            if (previous != null) {
                untrack(previous);
                replaced = previous.pending;
                previous.pending = null;
            }
            if (state != 6 || activeSession == null) {
                searchRequests.put(session, null);
                request = null;
            } else {
                request = new SearchRequest(transport, activeSession, session, generation, query, false);
                searchRequests.put(session, request);
            }
        }
        if (replaced != null) {
            replaced.cancel();
        }
        if (request == null) {
            session.deliverError(generation, unavailableError());
            return;
        }
        sendSearchRequest(request, query);
    }

    /** Sends a search request (GET /app/sdk/search?query=, HomeSnapshotStore 25). */
    public void sendSearchRequest(SearchRequest request, String query) {
        sendSearch(request, request.session, 0);
    }

    public void sendSearch(SearchRequest request, SessionTask session, int attempt) {
        long sequence;
        synchronized (lock) {
            if (searchRequests.get(request.owner) != request) {
                return;
            }
            request.session = session;
            sequence = track(request, session, attempt);
        }
        Cancellable call = requests.searchAll(baseUrl, session, request.payload, new SessionTask(this, request, sequence, 0));
        synchronized (lock) {
            if (isTracked(request, sequence)) {
                request.pending = call;
                return;
            }
        }
        call.cancel();
    }

    /** Caller holds lock. Claims the reply of attempt seq of a search (only once). */
    public boolean isCurrentSearch(SearchRequest request, long seq) {
        if (!isTracked(request, seq) || searchRequests.get(request.owner) != request) {
            return false;
        }
        untrack(request);
        return true;
    }

    /** Caller holds lock. The search session may send its next request. */
    public void removeSearch(SearchRequest request) {
        request.pending = null;
        if (searchRequests.get(request.owner) == request) {
            searchRequests.put(request.owner, null);
        }
    }

    public void failSearch(SearchRequest request, long seq, ProtocolException error) {
        failTracked(request, seq, error);
    }

    /** The search session was reset: its request in flight stops. */
    public void onSearchSessionReset(SearchSession session) {
        cancelSearch(session, false);
    }

    /** The search session closed: its request stops and the client forgets it. */
    public void onSearchSessionClosed(SearchSession session) {
        cancelSearch(session, true);
    }

    public void cancelSearch(SearchSession session, boolean forget) {
        Cancellable call = null;
        synchronized (lock) {
            SearchRequest request = (SearchRequest) searchRequests.get(session);
            if (request != null) {
                untrack(request);
                call = request.pending;
                request.pending = null;
            }
            if (forget) {
                searchRequests.remove(session);
            } else if (searchRequests.containsKey(session)) {
                searchRequests.put(session, null);
            }
        }
        if (call != null) {
            call.cancel();
        }
    }

    // ------------------------------------------------------------------ friend profile operations

    /** Profile operations in flight by their record id. */
    public final LinkedHashMap<Long, ConversationRecord> friendOperations = new LinkedHashMap<>();

    /**
     * Runs one operation of a friend's profile page: 2 reload the profile, 3 set the remark
     * (text), 4 block or unblock (flag), 5 delete the friend, 6 report the user (reason, with the
     * idempotency key). The page hears the new profile (onOperationCompleted) or the error.
     */
    public void dispatchFriendOperation(FriendProfileSession session, int operation, String text, int reason,
            String key, Boolean flag) {
        ConversationRecord record;
        SessionTask auth;
        synchronized (lock) {
            auth = state == 6 ? activeSession : null;
            if (auth == null) {
                record = null;
            } else {
                record = new ConversationRecord(++callSequence, auth, session, operation, text, reason, key, flag);
                friendOperations.put(record.id, record);
                if (friendSessions.containsKey(session)) {
                    friendSessions.put(session, record);
                }
            }
        }
        if (record == null) {
            session.onOperationFailed(operation, unavailableError());
            return;
        }
        sendFriendOperation(record, auth, 0);
    }

    public void sendFriendOperation(ConversationRecord record, SessionTask auth, int attempt) {
        long sequence;
        synchronized (lock) {
            if (friendOperations.get(record.id) != record) {
                return;
            }
            record.session = auth;
            sequence = track(record, auth, attempt);
        }
        SessionRef operation = new SessionRef(this, record, sequence);
        String user = record.owner.userId;
        CancellableRequest call;
        try {
            switch (record.kind) {
                case 3:
                    call = requests.setFriendRemark(baseUrl, auth, user, record.title == null ? "" : record.title, operation);
                    break;
                case 4:
                    call = requests.setUserBlocked(baseUrl, auth, user, Boolean.TRUE.equals(record.pinned), operation);
                    break;
                case 5:
                    call = requests.deleteFriend(baseUrl, auth, user, operation);
                    break;
                case 6:
                    call = requests.reportUser(baseUrl, auth, user, record.flags, record.key, operation);
                    break;
                default:
                    call = requests.getUserProfile(baseUrl, auth, user, operation);
                    break;
            }
        } catch (IllegalArgumentException | NullPointerException error) {
            failTracked(record, sequence, new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Profile operation is invalid"));
            return;
        }
        synchronized (lock) {
            if (isTracked(record, sequence)) {
                record.pendingState = call;
                return;
            }
        }
        call.cancel();
    }

    /** Caller holds lock. True while seq is the current attempt of a profile operation. */
    public boolean isCurrentRecord(ConversationRecord record, long seq) {
        return isTracked(record, seq) && friendOperations.get(record.id) == record && !record.dirty;
    }

    /** Caller holds lock. The profile operation is answered. */
    public void removeRecord(ConversationRecord record) {
        untrack(record);
        friendOperations.remove(record.id);
        record.pendingState = null;
        if (friendSessions.get(record.owner) == record) {
            friendSessions.put(record.owner, null);
        }
    }

    public void failRecord(ConversationRecord record, long seq, ProtocolException error) {
        failTracked(record, seq, error);
    }

    /**
     * A profile operation returned the friend's profile: the home snapshot's conversation with
     * the friend, the contact directories and the other open profile pages of the user show it.
     */
    public void onRecordToken(int operation, ConversationProfile profile) {
        HomeSnapshot changed = null;
        ArrayList<FriendProfileSession> sessions;
        ArrayList<MemberDirectory> directories = new ArrayList<>();
        synchronized (lock) {
            HomeSnapshot home = homeCache.load();
            if (home != null) {
                try {
                    HomeSnapshot next = home.applyConversationUpdate(profile);
                    if (next != home) {
                        homeCache.store(next);
                        changed = next;
                    }
                } catch (ProtocolException ignored) {
                    // A profile the snapshot cannot take stays out of it; the next sync brings it.
                }
            }
            sessions = new ArrayList<>(friendSessions.keySet());
            for (MemberDirectory directory : directoryRequests.keySet()) {
                if (directory.kind == 1) {
                    directories.add(directory);
                }
            }
        }
        if (changed != null) {
            notifyHomeChanged();
        }
        for (MemberDirectory directory : directories) {
            directory.applyContactUpdate(profile);
        }
        for (FriendProfileSession session : sessions) {
            session.applyProfile(profile);
        }
    }

    // ------------------------------------------------------------------ group operations (GroupProfileSession)

    /** Group operations in flight (slots) by local id. */
    public final LinkedHashMap<Long, GroupRequest> groupSlots = new LinkedHashMap<>();

    /** Caller holds lock. A slot for one group operation, or null when the client is not ready. */
    public GroupRequest openSlot(GroupProfileSession session, int type, int memberAction, ResultCallback3 errorListener,
            ResultCallback3 memberCallback, ResultCallback3 invitationCallback, app.ui.TypedDelegate adminCallback,
            app.media.codec.MemberMuteListener muteCallback, app.callbacks.LifecycleResultCallback lifecycleCallback) {
        if (state != 6 || activeSession == null) {
            return null;
        }
        GroupRequest slot = new GroupRequest(++callSequence, session, type, memberAction, errorListener, memberCallback,
                invitationCallback, adminCallback, muteCallback, lifecycleCallback);
        groupSlots.put(slot.localId, slot);
        return slot;
    }

    /** Opens a slot and sends it, or fails the operation at once when the client is not ready. */
    public void startSlot(GroupProfileSession session, int type, int memberAction, ResultCallback3 errorListener,
            ResultCallback3 memberCallback, ResultCallback3 invitationCallback, app.ui.TypedDelegate adminCallback,
            app.media.codec.MemberMuteListener muteCallback, app.callbacks.LifecycleResultCallback lifecycleCallback,
            Object argument) {
        GroupRequest slot;
        SessionTask auth;
        synchronized (lock) {
            slot = openSlot(session, type, memberAction, errorListener, memberCallback, invitationCallback,
                    adminCallback, muteCallback, lifecycleCallback);
            auth = activeSession;
            if (slot != null) {
                groupArguments.put(slot, argument);
            }
        }
        if (slot == null) {
            failGroupOperation(new GroupRequest(0L, session, type, memberAction, errorListener, memberCallback,
                    invitationCallback, adminCallback, muteCallback, lifecycleCallback), unavailableError());
            return;
        }
        sendSlot(slot, auth, 0);
    }

    /** The argument of each slot (text, member ids, invitations, ...), kept for a resend. */
    public final IdentityHashMap<GroupRequest, Object> groupArguments = new IdentityHashMap<>();

    /** Sends the request of a group operation slot with session. */
    public void sendSlot(GroupRequest slot, SessionTask session, int attempt) {
        long sequence;
        Object argument;
        synchronized (lock) {
            if (groupSlots.get(slot.localId) != slot) {
                return;
            }
            sequence = track(slot, session, attempt);
            argument = groupArguments.get(slot);
        }
        String groupId = slot.content.groupId;
        ResultCallback completion = new ResultCallback(this, slot, sequence,
                slot.type == 11 ? 3 : slot.type == 12 ? 4 : slot.type == 6 ? 6 : 0);
        Cancellable call;
        try {
            switch (slot.type) {
                case 3:
                    call = requests.updateGroupField(baseUrl, session, groupId, "name", (String) argument,
                            "/app/sdk/groups/name", "group name", completion);
                    break;
                case 4:
                    call = requests.updateGroupField(baseUrl, session, groupId, "remark", (String) argument,
                            "/app/sdk/groups/remark", "group remark", completion);
                    break;
                case 5:
                    call = requests.updateGroupAnnouncement(baseUrl, session, groupId, (String) argument, completion);
                    break;
                case 8:
                case 9:
                    call = requests.changeGroupMembers(baseUrl, session, groupId, new ArrayList<String>((List) argument),
                            slot.type == 8 ? 1 : 2, slot.type == 8 ? "/app/sdk/groups/members/add" : "/app/sdk/groups/members/remove",
                            completion);
                    break;
                case 7:
                    call = requests.inviteGroupMembers(baseUrl, session, groupId, (ArrayList) argument, completion);
                    break;
                case 10: {
                    List[] change = (List[]) argument;
                    call = requests.changeGroupAdmins(baseUrl, session, groupId, new ArrayList<String>(change[0]),
                            new ArrayList<String>(change[1]), completion);
                    break;
                }
                case 6: {
                    AvatarUploadState upload = new AvatarUploadState(new ChatSdkDispatcher(7, (Object) completion));
                    ((java.util.concurrent.ExecutorService) http.target).execute(
                            new ActionTask(baseUrl, session, groupId, new java.io.File((String) argument), upload));
                    call = upload;
                    break;
                }
                case 11:
                    call = requests.setGroupAllMuted(baseUrl, session, groupId, (Boolean) argument, completion);
                    break;
                case 12:
                    call = requests.setGroupJoinApproval(baseUrl, session, groupId, (Boolean) argument, completion);
                    break;
                case 13: {
                    Object[] mute = (Object[]) argument;
                    call = requests.muteGroupMember((Integer) mute[1], session, baseUrl, groupId, (String) mute[0], completion);
                    break;
                }
                case 14:
                case 15:
                    call = requests.leaveOrDissolveGroup(slot.type == 14 ? 1 : 2, session, baseUrl, groupId,
                            slot.type == 14 ? "/app/sdk/groups/leave" : "/app/sdk/groups/dissolve", completion);
                    break;
                default:
                    call = requests.getGroupDetail(baseUrl, session, groupId, completion);
                    break;
            }
        } catch (IllegalArgumentException error) {
            failTracked(slot, sequence, new ProtocolException(ErrorCode.INVALID_ARGUMENT, error.getMessage()));
            return;
        }
        synchronized (lock) {
            if (isTracked(slot, sequence)) {
                groupCalls.put(slot, call);
                return;
            }
        }
        call.cancel();
    }

    /** The request of each slot in flight. */
    public final IdentityHashMap<GroupRequest, Cancellable> groupCalls = new IdentityHashMap<>();

    /** Reloads the group (2) or changes its name (3), remark (4) or announcement (5). */
    public void submitGroupProfileChange(GroupProfileSession session, int field, String text) {
        startSlot(session, field, 0, null, null, null, null, null, null, text);
    }

    /** Adds (8) or removes (9) group members. */
    public void updateGroupMembers(GroupProfileSession session, int operation, List userIds, ResultCallback3 listener) {
        startSlot(session, operation, operation, null, listener, null, null, null, null, userIds);
    }

    public void inviteGroupMembers(GroupProfileSession session, ArrayList invitations, ResultCallback3 listener) {
        startSlot(session, 7, 0, null, null, listener, null, null, null, invitations);
    }

    public void updateGroupAdmins(GroupProfileSession session, List promote, List demote, app.ui.TypedDelegate listener) {
        startSlot(session, 10, 0, null, null, null, listener, null, null, new List[] {promote, demote});
    }

    public void setGroupMuteAll(GroupProfileSession session, boolean allMuted, ResultCallback3 listener) {
        startSlot(session, 11, 0, listener, null, null, null, null, null, allMuted);
    }

    public void setGroupJoinApproval(GroupProfileSession session, boolean required, ResultCallback3 listener) {
        startSlot(session, 12, 0, listener, null, null, null, null, null, required);
    }

    public void muteGroupMember(GroupProfileSession session, String memberId, int seconds,
            app.media.codec.MemberMuteListener listener) {
        startSlot(session, 13, 0, null, null, null, null, listener, null, new Object[] {memberId, seconds});
    }

    /** Leaves (14) or dissolves (15) the group. */
    public void runGroupLifecycleOperation(GroupProfileSession session, int operation,
            app.callbacks.LifecycleResultCallback listener) {
        startSlot(session, operation, 0, null, null, null, null, null, listener, null);
    }

    /** Changes the group conversation's own state (pin, mute) for the user. */
    public void updateConversationSetting(GroupProfileSession session, String conversationId,
            app.settings.ConversationSettingUpdate update, ErrorCallback callback) {
        submitConversationState(conversationId, update, callback);
    }

    /** Changes a friend conversation's settings for the user. */
    public void updateConversationSettings(String conversationId, app.settings.ConversationSettingUpdate update,
            ErrorCallback callback) {
        submitConversationState(conversationId, update, callback);
    }

    /** The group page closed: its operations in flight stop. */
    public void closeGroupProfileSession(GroupProfileSession session) {
        ArrayList<Cancellable> calls = new ArrayList<>();
        synchronized (lock) {
            groupSessions.remove(session);
            for (GroupRequest slot : new ArrayList<>(groupSlots.values())) {
                if (slot.content == session) {
                    removeSlot(slot);
                    Cancellable call = groupCalls.remove(slot);
                    if (call != null) {
                        calls.add(call);
                    }
                }
            }
        }
        for (Cancellable call : calls) {
            call.cancel();
        }
    }

    /** Caller holds lock. True while gen is the current attempt of a group operation. */
    public boolean isPendingSlot(GroupRequest slot, long gen) {
        return isTracked(slot, gen) && groupSlots.get(slot.localId) == slot;
    }

    public boolean isCurrentRecord(GroupRequest slot, long gen) {
        return isPendingSlot(slot, gen);
    }

    /** Caller holds lock. The group operation is answered. */
    public void removeSlot(GroupRequest slot) {
        untrack(slot);
        groupSlots.remove(slot.localId);
        groupArguments.remove(slot);
        groupCalls.remove(slot);
    }

    public void clearRecord(GroupRequest slot) {
        removeSlot(slot);
    }

    /** A group operation succeeded: the other pages of the group show its new state. */
    public void completeSlot(long localId, GroupState state) {
        notifyState(localId, state);
    }

    public void failSlot(GroupRequest slot, long gen, ProtocolException error) {
        failTracked(slot, gen, error);
    }

    public void failOperation(GroupRequest slot, long gen, ProtocolException error) {
        failTracked(slot, gen, error);
    }

    /** A leave or dissolve went through: the group's conversation leaves the home snapshot with the next sync. */
    public void notifyStatus(long localId, Object result) {
        refreshHome();
    }

    /** Tells a group page that its operation failed, through the listener of that operation. */
    public void failGroupOperation(GroupRequest slot, ProtocolException error) {
        GroupProfileSession session = slot.content;
        switch (slot.type) {
            case 8:
            case 9:
                session.failMemberOperation(slot.type, error, slot.memberCallback);
                return;
            case 7:
                session.failInviteOperation(error, slot.invitationCallback);
                return;
            case 10:
                session.failAdminOperation(error, slot.adminCallback);
                return;
            case 11:
                session.failMuteChange(error, slot.errorListener);
                return;
            case 12:
                session.failJoinApprovalChange(error, slot.errorListener);
                return;
            case 13:
                session.failMemberMute(error, slot.muteCallback);
                return;
            case 14:
            case 15:
                session.failLifecycleOperation(slot.type, error, slot.lifecycleCallback);
                return;
            default:
                session.applyOperation(slot.type, error);
                if (slot.errorListener != null) {
                    session.postResult(slot.errorListener, null, error);
                }
        }
    }

    // ------------------------------------------------------------------ drafts, ticks, tokens

    /**
     * The draft the user left in a conversation (draft store, PairHolder 25), for the conversation
     * list; null when there is none.
     */
    public app.media.codec.LookupEntry findDraft(String targetId, String conversationId) {
        codec.PairHolder drafts = (codec.PairHolder) draftStore;
        String user = getCurrentUserId();
        Conversation conversation = findConversation(conversationId);
        if (drafts == null || user == null || conversation == null || !targetId.equals(conversation.targetId)) {
            return null;
        }
        String key = codec.PairHolder.draftKey(conversation.type, baseUrl, user, conversationId);
        String stored = key == null ? null : (String) ((java.util.concurrent.ConcurrentHashMap) drafts.primary).get(key);
        if (stored == null) {
            return null;
        }
        try {
            return new app.media.codec.LookupEntry(codec.PairHolder.parseDraft(stored).primary);
        } catch (ProtocolException damaged) {
            return null;
        }
    }

    /**
     * Keeps a conversation's composer text as its draft in the draft store (PairHolder 24; empty
     * text removes it), so the chat shows it again and the conversation list labels the row.
     */
    public void saveDraft(String conversationId, String text) {
        codec.PairHolder drafts = (codec.PairHolder) draftStore;
        String user = getCurrentUserId();
        Conversation conversation = findConversation(conversationId);
        if (drafts == null || user == null || conversation == null) {
            return;
        }
        try {
            if (drafts.saveDraft(codec.PairHolder.createDraft(text, new ArrayList<>()), baseUrl, user,
                    conversation.type, conversationId)) {
                notifyHomeChanged();
            }
        } catch (ProtocolException invalid) {
            // A text the draft rules refuse is not kept.
        }
    }

    /** The draft text kept for a conversation, "" when there is none. */
    public String loadDraft(String conversationId) {
        Conversation conversation = findConversation(conversationId);
        app.media.codec.LookupEntry draft = conversation == null ? null : findDraft(conversation.targetId, conversationId);
        return draft == null ? "" : (String) draft.primary;
    }

    /** Timeouts registered with the client: the latest token of each callback (TaskDispatcher 25). */
    public final IdentityHashMap<Object, Long> timeoutTokens = new IdentityHashMap<>();
    /** Progress listeners registered with the client: the latest token of each (TaskDispatcher 26). */
    public final IdentityHashMap<Object, Long> progressTokens = new IdentityHashMap<>();
    /** Moves on with every connection generation, so ticks of the previous one are dropped. */
    public long timeoutEpoch;
    public long progressEpoch;
    /** The connection generation whose errors the read-receipt callbacks still hear (app.auth.DispatchTask 8). */
    public long currentToken;
    /** The id of the share send whose status the share screen shows (CallbackTask 3). */
    public long activeTaskId;
    /** Shared loads of a conversation's timeline, by their local key (CancelTask). */
    public final LinkedHashMap<Long, ChannelState> pendingChannels = new LinkedHashMap<>();

    /** A shared timeline load has no listener left: the conversation's next load may start. */
    public void releaseChannel(String conversationId) {
        continueLoading(conversationId);
    }

    /** Cancels network calls outside the client's lock. */
    public static void cancelCalls(List<? extends Cancellable> calls) {
        for (Cancellable call : calls) {
            call.cancel();
        }
    }

    // ------------------------------------------------------------------ forwarding

    public long forwardSequence;

    /**
     * A forward of one confirmed message of a conversation: the message must be in the timeline
     * the client holds (the chat it is forwarded from). The targets are the home conversations
     * other than the source.
     */
    public ForwardSession forwardMessage(String sourceConversationId, String messageId) throws ProtocolException {
        checkConversation(sourceConversationId);
        if (!MessageQuery.isValidSeq(messageId, false)) {
            throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "messageId is invalid");
        }
        Message2 message;
        Conversation conversation;
        String user;
        synchronized (lock) {
            user = userId;
            if (user == null) {
                throw new ProtocolException(ErrorCode.NOT_LOGGED_IN, "No user is signed in");
            }
            ConversationSnapshot3 timeline = store.getTimeline(sourceConversationId);
            message = timeline == null ? null : timeline.findMessage(messageId);
            conversation = timeline == null ? null : timeline.conversation;
        }
        if (message == null || message.status != 1) {
            throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Only a loaded normal message can be forwarded");
        }
        if (!hasCapability("forward")) {
            throw new ProtocolException(ErrorCode.CAPABILITY_DISABLED, "Forwarding is disabled");
        }
        SearchSession targets = openSearch();
        ArrayList<ForwardTarget> homeTargets = homeTargets(sourceConversationId);
        ForwardSession session;
        synchronized (lock) {
            session = new ForwardSession(this, mainThread, ++forwardSequence, sourceConversationId, messageId, message,
                    conversation, user, user, homeTargets, targets);
            forwardSessions.put(session, Boolean.TRUE);
        }
        return session;
    }

    /** The home conversations as forward / share targets, less the one excluded (may be null). */
    public ArrayList<ForwardTarget> homeTargets(String excluded) {
        ArrayList<ForwardTarget> list = new ArrayList<>();
        HomeSnapshot home = homeCache.load();
        if (home != null) {
            for (Conversation c : home.conversations) {
                if (!c.conversationId.equals(excluded)) list.add(ForwardTarget.fromConversation(c));
            }
        }
        return list;
    }

    /** Throws unless a forward of this session may be sent now. */
    public void checkForward(ForwardSession session, long forwardId, String sourceConversationId, String messageId,
            Message2 message) throws ProtocolException {
        synchronized (lock) {
            if (!forwardSessions.containsKey(session) || session.forwardId != forwardId) {
                throw new ProtocolException(ErrorCode.CANCELLED, "Forward session is closed");
            }
            if (!isReady()) {
                throw unavailableError();
            }
        }
        if (!hasCapability("forward")) {
            throw new ProtocolException(ErrorCode.CAPABILITY_DISABLED, "Forwarding is disabled");
        }
    }

    /** Forwards the message to one target (POST /app/sdk/messages/forward); callback hears the outcome. */
    public void forwardTo(ForwardSession session, long forwardId, ForwardTarget target, Message2 message,
            ProgressListener callback) throws ProtocolException {
        synchronized (lock) {
            if (!forwardSessions.containsKey(session) || session.forwardId != forwardId) {
                throw new ProtocolException(ErrorCode.CANCELLED, "Forward session is closed");
            }
        }
        OutgoingMessage3 copy = new OutgoingMessage3(target.conversationId, java.util.UUID.randomUUID().toString(),
                message.type, message.text, message.mentions, null, null, null, null, null, null, null, message.media,
                message.contact, null, false);
        startDetachedSend(copy, message, callback);
    }

    /** Sends the note typed with a forward to one target, once the forward went out. */
    public void onClientReady(ForwardSession session, long forwardId, ForwardTarget target, OutgoingMessage3 message,
            MessageType type, ProgressListener callback) throws ProtocolException {
        synchronized (lock) {
            if (!forwardSessions.containsKey(session) || session.forwardId != forwardId) {
                throw new ProtocolException(ErrorCode.CANCELLED, "Forward session is closed");
            }
        }
        startDetachedSend(message, null, callback);
    }

    /**
     * Sends a message no chat page asked for (a forward, its note, a share): it still enters the
     * target's timeline, and callback hears success or the error.
     */
    public app.chat2.SessionTask startDetachedSend(OutgoingMessage3 message, Message2 existing, ProgressListener callback)
            throws ProtocolException {
        app.chat2.SessionTask task;
        ConversationSnapshot3 snapshot;
        OutgoingMessage outgoing;
        long epoch;
        String user;
        synchronized (lock) {
            if (!isReady()) {
                throw unavailableError();
            }
            checkConversation(message.conversationId);
            outgoing = OutgoingMessage.create(message, System.currentTimeMillis());
            snapshot = store.replaceOutgoingMessage(outgoing);
            SendListener listener = new SendListener(this, null, new SendOutcome(callback));
            task = new app.chat2.SessionTask(++sendSequence, activeSession, message,
                    new ConversationKey(message.conversationId, 0, null, message.clientMessageId, false),
                    listener, generation);
            listener.task = task;
            task.ready = true;
            task.existingMessage = existing;
            outgoingTasks.put(message.clientMessageId, task);
            localIds.add(message.clientMessageId);
            epoch = sessionEpoch;
            user = userId;
        }
        events.dispatchTimeline(epoch, clientId, user, snapshot);
        publishOutgoing(task, snapshot, outgoing);
        resumeSend(task, task.listener);
        return task;
    }

    // ------------------------------------------------------------------ creating groups

    /** Group creates in flight (and answered, until their result was handed on), by local id. */
    public final LinkedHashMap<Long, PendingMessage> groupCreates = new LinkedHashMap<>();
    /** The directories that hear new groups and members (kind 2 groups, kind 3 members). */
    public final IdentityHashMap<MemberDirectory, Object> waiters = directoryRequests;

    /** A group creation from the friend picker, over the friend directory. */
    public GroupCreateSession createGroupSession() throws ProtocolException {
        if (!hasCapability("create_group")) {
            throw new ProtocolException(ErrorCode.CAPABILITY_DISABLED, "Creating groups is disabled");
        }
        return new GroupCreateSession(this, mainThread, openContacts());
    }

    /** Creates a group (POST /app/sdk/groups/create, ChatSdkDispatcher 0). */
    public void createGroup(GroupCreateSession session, String requestId, ArrayList<String> memberIds,
            ChatSdkDispatcher callback) throws ProtocolException {
        PendingMessage record;
        SessionTask auth;
        synchronized (lock) {
            if (state != 6 || activeSession == null) {
                throw unavailableError();
            }
            auth = activeSession;
            record = new PendingMessage(++callSequence, auth, session, requestId, memberIds, callback);
            groupCreates.put(record.localId, record);
        }
        sendGroupCreate(record, auth, 0);
    }

    public void sendGroupCreate(PendingMessage record, SessionTask session, int attempt) {
        long sequence;
        synchronized (lock) {
            if (record.cancelled || groupCreates.get(record.localId) != record) {
                return;
            }
            record.listener = session;
            sequence = track(record, session, attempt);
            record.lastSeq = sequence;
        }
        CancellableRequest call;
        try {
            call = requests.createGroup(baseUrl, session, record.body, new ArrayList<String>(record.items),
                    new SessionTask(this, record, sequence, 0));
        } catch (IllegalArgumentException error) {
            failTracked(record, sequence, new ProtocolException(ErrorCode.INVALID_ARGUMENT, error.getMessage()));
            return;
        }
        synchronized (lock) {
            if (isTracked(record, sequence)) {
                record.state = call;
                return;
            }
        }
        call.cancel();
    }

    /** Caller holds lock. True while seq is the current attempt of a group create. */
    public boolean isActiveSend(PendingMessage record, long seq) {
        return isTracked(record, seq) && !record.cancelled;
    }

    /** Caller holds lock. The group create is answered; its record waits for its delivery. */
    public void finishSubmit(PendingMessage record) {
        untrack(record);
        record.state = null;
    }

    public void failSubmit(PendingMessage record, long seq, ProtocolException error) {
        failTracked(record, seq, error);
    }

    /** The picker closed: its creates stop. */
    public void closeGroupCreate(GroupCreateSession session) {
        ArrayList<Cancellable> calls = new ArrayList<>();
        synchronized (lock) {
            for (PendingMessage record : new ArrayList<>(groupCreates.values())) {
                if (record.sender == session) {
                    record.cancelled = true;
                    untrack(record);
                    groupCreates.remove(record.localId);
                    if (record.state != null) {
                        calls.add(record.state);
                        record.state = null;
                    }
                }
            }
        }
        cancelCalls(calls);
    }

    // ------------------------------------------------------------------ sharing

    public long shareSequence;

    /** Sharing content from another app (1 to 10 items) to friends and groups the user picks. */
    public ShareSession openShareSession(ArrayList items) throws ProtocolException {
        String scope;
        synchronized (lock) {
            if (userId == null) {
                throw new ProtocolException(ErrorCode.NOT_LOGGED_IN, "No user is signed in");
            }
            scope = baseUrl + "\u0000" + userId;
        }
        SearchSession search = openSearch();
        ShareSession session;
        try {
            session = new ShareSession(this, mainThread, ++shareSequence, items, homeTargets(null), scope, search);
        } catch (IllegalArgumentException error) {
            search.close();
            throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, error.getMessage());
        }
        synchronized (lock) {
            shareJobs.put(session, null);
        }
        return session;
    }

    // ------------------------------------------------------------------ read cursor

    /** Read positions of the open chat (one ReadState per connection generation). */
    public ReadPositionTracker cursors;
    public ReadPositionTracker readTracker;
    /** The read-checkpoint store as the read tracker writes to it (ChatSdkDispatcher 19). */
    public ChatSdkDispatcher readSink;
    /** The connection generation the read positions belong to. */
    public long activeVersion;
    /** The server URL read checkpoints are kept under. */
    public String conversationKey;

    /** The read position saved on this device for a conversation and not known to be sent, or null. */
    public String pendingFor(String conversationId) {
        return readCheckpoint(conversationId);
    }

    // ------------------------------------------------------------------ message recall and delete

    /** Recalls in flight by message id (POST /app/sdk/messages/recall, reply ChatSdkDispatcher 13). */
    public final LinkedHashMap<String, PendingSend> pendingSends = new LinkedHashMap<>();
    /** Deletes in flight by message id (POST /app/sdk/messages/delete, reply ChatSdkDispatcher 12). */
    public final LinkedHashMap<String, OutgoingTask> pendingDispatches = new LinkedHashMap<>();
    /** The home snapshot as recall and delete replies read and replace it. */
    public final HomeCache snapshots = homeCache;
    /** Puts recall and delete replies into the timelines. */
    public final MessageResults messages = new MessageResults(this);

    /**
     * Sends the recall ConversationSession registered under recallTasks. A session that changed
     * since it was registered ends it at once with the not-ready error.
     */
    public void startRecall(RecallTask task, MessageAction action) {
        PendingSend send = null;
        synchronized (lock) {
            if (recallTasks.get(action.messageId) != task) {
                return;
            }
            if (task.epoch == sessionEpoch && state == 6 && activeSession != null) {
                send = new PendingSend(++sendSequence, activeSession,
                        new DeviceInfo(action.kind, action.conversationId, action.messageId), task.callback);
                pendingSends.put(action.messageId, send);
            } else {
                recallTasks.remove(action.messageId);
            }
        }
        if (send == null) {
            mainThread.runOnMainThread(new ErrorTask2(task.callback, unavailableError()));
            return;
        }
        sendRecall(send, send.config, 0);
    }

    /** Sends (or, after a token refresh, resends) a recall with session. */
    public void sendRecall(PendingSend send, SessionTask session, int attempt) {
        long sequence;
        synchronized (lock) {
            if (send.done || send.cancelled) {
                return;
            }
            send.config = session;
            sequence = track(send, session, attempt);
        }
        CancellableRequest request;
        try {
            request = requests.recallMessage(baseUrl, session, send.listener, new SessionTask(this, send, sequence, 0));
        } catch (RuntimeException error) {
            failTracked(send, sequence, new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Message cannot be recalled", error, 0));
            return;
        }
        synchronized (lock) {
            if (isTracked(send, sequence)) {
                send.pendingSession = request;
                return;
            }
        }
        request.cancel();
    }

    /** Caller holds lock. Claims the reply of attempt sequence of a recall (only once). */
    public boolean isActivePendingSend(PendingSend send, long sequence) {
        if (!isTracked(send, sequence) || send.done) {
            return false;
        }
        untrack(send);
        return true;
    }

    /**
     * The recall request of attempt sequence failed, or its reply could not be applied after it was
     * claimed (then it is no longer tracked and ends with the error at once).
     */
    public void failSend(PendingSend send, long sequence, ProtocolException error) {
        boolean claimed;
        synchronized (lock) {
            claimed = trackedCalls.get(send) == null && !send.done;
        }
        if (claimed) {
            failRecall(send, error);
        } else {
            failTracked(send, sequence, error);
        }
    }

    /** Sends the delete ConversationSession registered under deleteTasks. */
    public void startDelete(DeleteTask task, MessageAction action) {
        OutgoingTask delete = null;
        synchronized (lock) {
            if (deleteTasks.get(action.messageId) != task) {
                return;
            }
            if (task.epoch == sessionEpoch && state == 6 && activeSession != null) {
                delete = new OutgoingTask(++sendSequence, activeSession,
                        new DeviceInfo(action.kind, action.conversationId, action.messageId), task.callback);
                pendingDispatches.put(action.messageId, delete);
            } else {
                deleteTasks.remove(action.messageId);
            }
        }
        if (delete == null) {
            mainThread.runOnMainThread(new ErrorTask2(task.callback, unavailableError()));
            return;
        }
        sendDelete(delete, delete.message, 0);
    }

    /** Sends (or, after a token refresh, resends) a delete with session. */
    public void sendDelete(OutgoingTask task, SessionTask session, int attempt) {
        long sequence;
        synchronized (lock) {
            if (task.finished || task.cancelledFlag) {
                return;
            }
            task.message = session;
            sequence = track(task, session, attempt);
        }
        CancellableRequest request;
        try {
            request = requests.deleteMessage(baseUrl, session, task.conversation, new SessionTask(this, task, sequence, 0));
        } catch (RuntimeException error) {
            failTracked(task, sequence, new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Message cannot be deleted", error, 0));
            return;
        }
        synchronized (lock) {
            if (isTracked(task, sequence)) {
                task.connection = request;
                return;
            }
        }
        request.cancel();
    }

    /** Caller holds lock. Claims the reply of attempt sequence of a delete (only once). */
    public boolean isActiveDispatch(OutgoingTask task, long sequence) {
        if (!isTracked(task, sequence) || task.finished) {
            return false;
        }
        untrack(task);
        return true;
    }

    /**
     * The delete request of attempt sequence failed, or its reply could not be applied after it was
     * claimed (then it is no longer tracked and ends with the error at once).
     */
    public void failDispatch(OutgoingTask task, long sequence, ProtocolException error) {
        boolean claimed;
        synchronized (lock) {
            claimed = trackedCalls.get(task) == null && !task.finished;
        }
        if (claimed) {
            failDelete(task, error);
        } else {
            failTracked(task, sequence, error);
        }
    }

    /** A recall failed for good: it ends with the error (CompletionTask 15). */
    public void failRecall(PendingSend send, ProtocolException error) {
        synchronized (lock) {
            if (pendingSends.get(send.listener.appVersion) == send) {
                pendingSends.remove(send.listener.appVersion);
            }
            send.pendingSession = null;
            send.done = true;
        }
        callbacks.post(new app.dispatch.CompletionTask(this, send, error, 15));
    }

    /** A delete failed for good: it ends with the error (CompletionTask 16). */
    public void failDelete(OutgoingTask task, ProtocolException error) {
        synchronized (lock) {
            if (pendingDispatches.get(task.conversation.appVersion) == task) {
                pendingDispatches.remove(task.conversation.appVersion);
            }
            task.connection = null;
            task.finished = true;
        }
        callbacks.post(new app.dispatch.CompletionTask(this, task, error, 16));
    }

    /** Main thread. The recall is over: the chat may recall the message again; its caller hears the result. */
    public void finishRecall(PendingSend send, ProtocolException error) {
        String messageId = send.listener.appVersion;
        synchronized (lock) {
            RecallTask task = recallTasks.get(messageId);
            if (task != null && task.callback == send.response) {
                recallTasks.remove(messageId);
            }
        }
        send.response.onError(error);
    }

    /** Main thread. The delete is over: the chat may delete the message again; its caller hears the result. */
    public void finishDelete(OutgoingTask task, ProtocolException error) {
        String messageId = task.conversation.appVersion;
        synchronized (lock) {
            DeleteTask registered = deleteTasks.get(messageId);
            if (registered != null && registered.callback == task.listener) {
                deleteTasks.remove(messageId);
            }
        }
        task.listener.onError(error);
    }

    /**
     * The home snapshot with the conversation rows of a reply put in (force also takes a row that
     * looks no newer); the same instance when nothing changed.
     */
    public static HomeSnapshot mergeSnapshot(HomeSnapshot current, List<Conversation> entries, boolean force)
            throws ProtocolException {
        HomeSnapshot merged = current;
        for (Conversation conversation : entries) {
            merged = applyConversation(merged, conversation, force);
        }
        return merged;
    }

    /** Caller holds lock. The realtime event of a change applied from a REST reply is skipped when it arrives. */
    public void recordCursor(String eventId) {
        completeRequest(eventId);
    }

    /** Caller holds lock. Marks the event as acknowledged too, so a resent copy of it is skipped as well. */
    public void saveCursor(String eventId) {
        completeAck(eventId);
    }

    /** Shows the open chat the timeline a reply changed. */
    public void publishChanges(long localId, ChangeSet changes, Object reason) {
        if (changes.timeline != null) {
            publishTimeline(changes.timeline);
        }
    }

    /** Sends event to the open chat of conversationId: ReloadSignal makes it load its messages again. */
    public void dispatchEvent(String conversationId, Object event) {
        ConversationSession chat;
        synchronized (lock) {
            chat = activeChat;
        }
        if (event == ReloadSignal.INSTANCE && chat != null && chat.conversationId.equals(conversationId)) {
            try {
                chat.refreshMessages();
            } catch (ProtocolException ignored) {
                // The chat shows its own error state.
            }
        }
    }

    /** Puts the messages of recall and delete replies into the kept timelines. */
    public static final class MessageResults {
        public final ChatClient client;

        public MessageResults(ChatClient client) {
            this.client = client;
        }

        /** Caller holds the client's lock. The recalled message replaces its copy in a kept timeline. */
        public ApplyResult applySendResult(SendResult result) {
            ConversationSnapshot3 previous = client.store.getTimeline(result.message.conversationId);
            if (previous == null) {
                return new ApplyResult(new ChangeSet(null), false);
            }
            return new ApplyResult(new ChangeSet(client.store.put(previous.withMessage(result.message, result.conversation))), false);
        }

        /**
         * Caller holds the client's lock. The deleted message replaces its copy in a kept timeline,
         * which moves to the reply's deletion revision. A timeline read at another revision than
         * the one the delete started from missed deletions: it keeps its revision and is loaded
         * again (reloadNeeded).
         */
        public ApplyResult applyDispatchResult(DispatchResult result) {
            ConversationSnapshot3 previous = client.store.getTimeline(result.message.conversationId);
            if (previous == null) {
                return new ApplyResult(new ChangeSet(null), false);
            }
            boolean missed = previous.isLoaded() && previous.deletionRevision != result.previousDeletionRevision;
            ConversationSnapshot3 next = previous.withMessage(result.message, result.conversation);
            next = new ConversationSnapshot3(next.conversationId, next.conversation, next.messages, next.outgoing,
                    next.messageOverrides, next.items, next.hasOlder, next.hasNewer, next.synced, next.excluded,
                    missed ? previous.deletionRevision : result.deletionRevision);
            return new ApplyResult(new ChangeSet(client.store.put(next)), missed);
        }
    }

    // ------------------------------------------------------------------ in-chat message search

    /**
     * Searches one conversation's messages (GET /app/sdk/search/messages, CaptureSessionTask 3);
     * the page goes to the search session, which drops it when a newer search started.
     */
    public void searchMessages(MessageSearchSession search, long generation, String query, String cursor) {
        SessionTask session;
        synchronized (lock) {
            if (!messageSearches.containsKey(search)) {
                return;
            }
            session = state == 6 ? activeSession : null;
        }
        if (session == null) {
            search.deliverError(generation, unavailableError());
            return;
        }
        String path = "/app/sdk/search/messages?conversation_id=" + ChatRequestBuilder.urlEncode(search.conversationId)
                + "&query=" + ChatRequestBuilder.urlEncode(query)
                + (cursor == null ? "" : "&before_mid=" + ChatRequestBuilder.urlEncode(cursor));
        Cancellable request = http.submitRequest(baseUrl, session, "GET", path, null, "conversation message search",
                new app.tasks.CaptureSessionTask(search.conversationId, query, cursor, 3),
                new MessageSearchReply(search, generation));
        Cancellable previous;
        synchronized (lock) {
            if (!messageSearches.containsKey(search)) {
                previous = request;
            } else {
                Object running = messageSearches.put(search, request);
                previous = running instanceof Cancellable ? (Cancellable) running : null;
            }
        }
        if (previous != null) {
            previous.cancel();
        }
    }

    /** Stops the search of the session that is in flight; the session stays open. */
    public void cancelMessageSearch(MessageSearchSession search) {
        Object running;
        synchronized (lock) {
            if (!messageSearches.containsKey(search)) {
                return;
            }
            running = messageSearches.put(search, Boolean.TRUE);
        }
        if (running instanceof Cancellable) {
            ((Cancellable) running).cancel();
        }
    }

    /** The search session closed: its search in flight stops and the client forgets it. */
    public void closeMessageSearch(MessageSearchSession search) {
        Object running;
        synchronized (lock) {
            running = messageSearches.remove(search);
        }
        if (running instanceof Cancellable) {
            ((Cancellable) running).cancel();
        }
    }

    /** Hands a message search page (or its failure) to the search session of generation. */
    public static final class MessageSearchReply implements ResultCallback3 {
        public final MessageSearchSession search;
        public final long generation;

        public MessageSearchReply(MessageSearchSession search, long generation) {
            this.search = search;
            this.generation = generation;
        }

        @Override
        public void onResult(Object page) {
            search.deliverPage(generation, (ConversationPage2) page);
        }

        @Override
        public void onFailure(ProtocolException error) {
            search.deliverError(generation, error);
        }
    }

    // ------------------------------------------------------------------ sharing items

    /** The shared items whose send is running, by ShareUpload key (share session id and item index). */
    public final HashMap<String, ShareJob> activeUploads = new HashMap<>();
    /** Shared items waiting for the running one to finish: one shared item is sent at a time. */
    public final UploadQueue uploadQueue = new UploadQueue();

    /**
     * Sends one shared item to target as a message of the share session (files are uploaded
     * first); progress hears the outcome. Throws when the session is closed, the client is not
     * ready or the item cannot be sent as a message.
     */
    public void sendShareItem(ShareSession session, long sessionId, ForwardTarget target, ShareContent item,
            ProgressCallback progress) throws ProtocolException {
        shareMessage(target, item);
        ShareJob job = new ShareJob(session, target, new ShareUpload(sessionId + ":" + progress.index, item), progress);
        boolean start;
        synchronized (lock) {
            if (!shareJobs.containsKey(session) || session.sessionId != sessionId) {
                throw new ProtocolException(ErrorCode.CANCELLED, "Share session is closed");
            }
            if (state != 6 || activeSession == null) {
                throw unavailableError();
            }
            shareJobs.put(session, job);
            start = activeUploads.isEmpty();
            if (start) {
                activeUploads.put(job.upload.key, job);
            } else {
                uploadQueue.jobs.add(job);
            }
        }
        if (start) {
            startShareJob(job);
        }
    }

    /** The message a shared item is sent as: text, image, video (with its cover) or file. */
    public OutgoingMessage3 shareMessage(ForwardTarget target, ShareContent item) throws ProtocolException {
        String clientMessageId = java.util.UUID.randomUUID().toString();
        if (item.type == MessageType.TEXT) {
            return OutgoingMessage3.createText(target.conversationId, clientMessageId, item.text, null);
        }
        String capability = item.type == MessageType.IMAGE ? "image" : item.type == MessageType.VIDEO ? "video" : "file";
        if (!hasCapability(capability)) {
            throw new ProtocolException(ErrorCode.CAPABILITY_DISABLED, "Sharing this kind of file is disabled");
        }
        long maxBytes = maxSizeFor(item.type);
        if (item.type == MessageType.IMAGE) {
            return OutgoingMessage3.createImage(maxBytes, target.conversationId, clientMessageId, item.localUri);
        }
        if (item.type == MessageType.VIDEO) {
            return OutgoingMessage3.createPendingVideo(target.conversationId, clientMessageId, item.localUri, item.fileName,
                    item.size, maxBytes, item.thumbnailUri);
        }
        return OutgoingMessage3.createFile(target.conversationId, clientMessageId, item.localUri, item.fileName,
                item.size, maxBytes);
    }

    /** Starts the send of a shared item; a failure to start ends the item with that error. */
    public void startShareJob(ShareJob job) {
        app.chat2.SessionTask task;
        try {
            task = startDetachedSend(shareMessage(job.target, job.upload.item), null, new ShareOutcome(this, job));
        } catch (ProtocolException error) {
            finishShareJob(job, error);
            return;
        }
        boolean stop;
        synchronized (lock) {
            stop = job.cancelled;
            if (!stop) {
                job.task = new SendCancel(this, task);
            }
        }
        if (stop) {
            new SendCancel(this, task).cancel();
        }
    }

    /** A shared item's send ended: the next waiting item starts, and the share hears the outcome. */
    public void finishShareJob(ShareJob job, ProtocolException error) {
        ShareJob next = null;
        boolean report;
        synchronized (lock) {
            report = !job.completed && !job.cancelled;
            job.completed = true;
            job.task = null;
            if (activeUploads.get(job.upload.key) == job) {
                activeUploads.remove(job.upload.key);
            }
            if (shareJobs.get(job.session) == job) {
                shareJobs.put(job.session, null);
            }
            if (activeUploads.isEmpty()) {
                next = uploadQueue.jobs.poll();
                if (next != null) {
                    activeUploads.put(next.upload.key, next);
                }
            }
        }
        if (next != null) {
            startShareJob(next);
        }
        if (report) {
            if (error == null) {
                job.callback.onSuccess();
            } else {
                job.callback.onFailure(error);
            }
        }
    }

    /** Hears the send of a shared item. */
    public static final class ShareOutcome implements ProgressListener {
        public final ChatClient client;
        public final ShareJob job;

        public ShareOutcome(ChatClient client, ShareJob job) {
            this.client = client;
            this.job = job;
        }

        @Override
        public void onProgress(int progress) {
            job.callback.onProgress(progress);
        }

        @Override
        public void onFailure(ProtocolException error) {
            client.finishShareJob(job, error);
        }

        @Override
        public void onSuccess() {
            client.finishShareJob(job, null);
        }
    }

    /** Stops a send no page waits for any more (a closed share): its request stops and the message shows as failed. */
    public static final class SendCancel implements Cancellable {
        public final ChatClient client;
        public final app.chat2.SessionTask task;

        public SendCancel(ChatClient client, app.chat2.SessionTask task) {
            this.client = client;
            this.task = task;
        }

        @Override
        public void cancel() {
            Cancellable handle;
            synchronized (client.lock) {
                if (task.closed) {
                    return;
                }
                handle = task.handle;
                task.cancelReason = cancelledError();
            }
            if (handle != null) {
                handle.cancel();
            }
            client.failTask(task, cancelledError());
        }
    }

    // ------------------------------------------------------------------ cached friend directory

    /** The cached friend directory (PairHolder 27 in contextHolder) as removals update it. */
    public final FriendDirectory directory = new FriendDirectory(this);

    /** Changes to the friend directory cached on disk, when the client has the cache. */
    public static final class FriendDirectory {
        public final ChatClient client;

        public FriendDirectory(ChatClient client) {
            this.client = client;
        }

        /** Applies update to the cached friend page of user on the server at serverUrl. */
        public void applyDirectoryUpdate(String serverUrl, String user, DirectoryUpdate update) {
            Object cache = client.contextHolder;
            if (cache != null) {
                ((codec.PairHolder) cache).applyDirectoryUpdate(serverUrl, user, update);
            }
        }
    }

    // ------------------------------------------------------------------ action requests

    /** Action requests in flight by their key (HomeSnapshotStore 24 answers them). */
    public final LinkedHashMap<Long, ActionRequest> actionRequests = new LinkedHashMap<>();

    /** Caller holds lock. Claims the reply of attempt sequence of an action request (only once). */
    public boolean isCurrentAction(ActionRequest request, long sequence) {
        if (!isTracked(request, sequence) || actionRequests.get(request.requestKey) != request) {
            return false;
        }
        untrack(request);
        return true;
    }

    /** Caller holds lock. The action request is answered. */
    public void removeAction(ActionRequest request) {
        actionRequests.remove(request.requestKey);
    }

    /** The action request of attempt sequence failed: its caller hears the error under its key. */
    public void failAction(ActionRequest request, long sequence, ProtocolException error) {
        synchronized (lock) {
            if (!isCurrentAction(request, sequence)) {
                return;
            }
            removeAction(request);
        }
        request.callback.onFailure(request.requestKey, error);
    }

    // ------------------------------------------------------------------ friend requests and notices

    /** The HomeSnapshotStore kind that answers friend-request center operations (its default branch). */
    public static final int FRIEND_CENTER_REPLY = 30;
    public long centerSequence;

    /**
     * Runs one operation of the friend-request center (a GroupMemberRecord; the reply goes through
     * HomeSnapshotStore's friend-request branch to callback): 1 looks a user up by username
     * (title), 2 loads the page of notices after cursor title, 3 loads notice title, 4 sends a
     * friend request to user title (request id name, message key, source status), 5 answers notice
     * title with action name.
     */
    public void submitFriendOperation(FriendRequestCenter center, int kind, String title, String name, String key,
            String status, ResultCallback3 callback) throws ProtocolException {
        GroupMemberRecord record;
        SessionTask session;
        synchronized (lock) {
            ArrayList<GroupMemberRecord> records = (ArrayList<GroupMemberRecord>) operationsByOwner.get(center);
            if (records == null) {
                throw new ProtocolException(ErrorCode.CANCELLED, "Friend request center is closed");
            }
            if (state != 6 || activeSession == null) {
                throw unavailableError();
            }
            session = activeSession;
            record = new GroupMemberRecord(++centerSequence, session, center, kind, title, name, key, status, callback);
            records.add(record);
        }
        sendCenterOperation(record, session, 0);
    }

    /** Sends (or, after a token refresh, resends) a friend-request center operation with session. */
    public void sendCenterOperation(GroupMemberRecord record, SessionTask session, int attempt) {
        long sequence;
        synchronized (lock) {
            ArrayList<GroupMemberRecord> records = (ArrayList<GroupMemberRecord>) operationsByOwner.get(record.owner);
            if (records == null || !records.contains(record)) {
                return;
            }
            record.session = session;
            sequence = track(record, session, attempt);
        }
        app.home.sync.HomeSnapshotStore reply =
                new app.home.sync.HomeSnapshotStore(FRIEND_CENTER_REPLY, new SessionTask(this, record, sequence, 0));
        FriendOperationParser parser = new FriendOperationParser(record.kind);
        CancellableRequest call;
        try {
            switch (record.kind) {
                case 1:
                    call = http.submitRequest(baseUrl, session, "GET",
                            "/app/sdk/users/lookup?username=" + ChatRequestBuilder.urlEncode(record.title), null,
                            "user lookup", parser, reply);
                    break;
                case 2:
                    call = http.submitRequest(baseUrl, session, "GET", record.title == null ? "/app/sdk/notices"
                            : "/app/sdk/notices?cursor=" + ChatRequestBuilder.urlEncode(record.title), null,
                            "social notices", parser, reply);
                    break;
                case 3:
                    call = http.submitRequest(baseUrl, session, "GET",
                            "/app/sdk/notices/detail?notice_id=" + ChatRequestBuilder.urlEncode(record.title), null,
                            "social notice", parser, reply);
                    break;
                case 4:
                    call = http.submitRequest(baseUrl, session, "POST", "/app/sdk/friends/requests",
                            ChatRequestBuilder.encodeFields("user_id", record.title, "request_id", record.name,
                                    "message", record.key, "source", record.status),
                            "friend request", parser, reply);
                    break;
                case 5:
                    call = http.submitRequest(baseUrl, session, "POST", "/app/sdk/friends/requests/respond",
                            ChatRequestBuilder.encodeFields("notice_id", record.title, "action", record.name),
                            "friend request answer", parser, reply);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown friend request operation " + record.kind);
            }
        } catch (IllegalArgumentException | NullPointerException error) {
            failTracked(record, sequence, new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Friend request operation is invalid"));
            return;
        }
        synchronized (lock) {
            if (isTracked(record, sequence)) {
                record.pendingState = call;
                return;
            }
        }
        call.cancel();
    }

    /** Caller holds lock. Claims the reply of attempt sequence of a center operation (only once). */
    public boolean isCurrentMemberRequest(GroupMemberRecord record, long sequence) {
        ArrayList<GroupMemberRecord> records = (ArrayList<GroupMemberRecord>) operationsByOwner.get(record.owner);
        if (!isTracked(record, sequence) || records == null || !records.contains(record)) {
            return false;
        }
        untrack(record);
        return true;
    }

    /** Caller holds lock. The center operation is answered. */
    public void removeMemberRequest(GroupMemberRecord record) {
        ArrayList<GroupMemberRecord> records = (ArrayList<GroupMemberRecord>) operationsByOwner.get(record.owner);
        if (records != null) {
            records.remove(record);
        }
        record.pendingState = null;
    }

    public void failMemberRequest(GroupMemberRecord record, long sequence, ProtocolException error) {
        failTracked(record, sequence, error);
    }

    /** A center operation failed for good: its caller hears the error. */
    public void failCenterOperation(GroupMemberRecord record, ProtocolException error) {
        synchronized (lock) {
            removeMemberRequest(record);
        }
        record.owner.postResult(record.policy, null, error);
    }

    /**
     * Caller does not hold lock. The event id a friend-request reply carries: the realtime echo of
     * the same change is skipped when it arrives.
     */
    public void applyToken(AuthToken token) {
        if (token.value == null) {
            return;
        }
        synchronized (lock) {
            completeRequest(token.value);
        }
    }

    // ------------------------------------------------------------------ opening a chat from outside

    /**
     * Resolves the conversation spec addresses (GET /app/sdk/conversations/resolve, a load that
     * leaves the timelines alone) and hands callback the conversation.
     */
    public void openConversation(app.conversation.ConversationSpec spec, ResultCallback3 callback) {
        startLoad(MessageQuery.fromSpec(spec), new ResolvedConversation(callback), true);
    }

    /** Hands the conversation a resolve load found to its caller. */
    public static final class ResolvedConversation implements SessionCallback {
        public final ResultCallback3 callback;

        public ResolvedConversation(ResultCallback3 callback) {
            this.callback = callback;
        }

        @Override
        public void onOpened(ConversationSnapshot3 snapshot) {
            if (snapshot.conversation == null) {
                callback.onFailure(new ProtocolException(ErrorCode.CONVERSATION_NOT_FOUND, "Conversation does not exist"));
            } else {
                callback.onResult(snapshot.conversation);
            }
        }

        @Override
        public void onClosed(ConversationSnapshot3 snapshot) {
            onOpened(snapshot);
        }

        @Override
        public void onFailure(ProtocolException error) {
            callback.onFailure(error);
        }
    }

    // ------------------------------------------------------------------ group avatar

    /**
     * Uploads a new group avatar (POST multipart /app/sdk/groups/avatar, ActionTask 1) as group
     * operation 6; the page hears the group after the change or the error.
     */
    public void uploadGroupAvatar(GroupProfileSession session, String path, ResultCallback3 listener) {
        startSlot(session, 6, 0, listener, null, null, null, null, null, path);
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

        public HomeSnapshot current() {
            return reference.get();
        }

        public void replace(HomeSnapshot snapshot) {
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

    /**
     * Timelines of the conversations this device has loaded, by conversation id, in the order they
     * were first opened. Callers hold the client's lock.
     */
    public static final class TimelineStore {
        public final LinkedHashMap<String, ConversationSnapshot3> conversations = new LinkedHashMap<>();

        public void clear() {
            conversations.clear();
        }

        public ConversationSnapshot3 remove(String conversationId) {
            return conversations.remove(conversationId);
        }

        public ConversationSnapshot3 getTimeline(String conversationId) {
            return conversations.get(conversationId);
        }

        public ConversationSnapshot3 findSnapshot(String conversationId) {
            return conversations.get(conversationId);
        }

        public ConversationSnapshot3 put(ConversationSnapshot3 snapshot) {
            conversations.put(snapshot.conversationId, snapshot);
            return snapshot;
        }

        /** The timeline of conversationId, created empty when none is kept yet. */
        public ConversationSnapshot3 timelineOf(String conversationId) {
            ConversationSnapshot3 timeline = conversations.get(conversationId);
            return timeline != null ? timeline : ConversationSnapshot3.empty(conversationId);
        }

        /** Puts message (matched by client message id) into its conversation's outgoing list. */
        public ConversationSnapshot3 replaceOutgoingMessage(OutgoingMessage message) {
            ConversationSnapshot3 timeline = timelineOf(message.message.conversationId);
            ArrayList<OutgoingMessage> outgoing = new ArrayList<>(timeline.outgoing);
            boolean replaced = false;
            for (int i = 0; i < outgoing.size(); i++) {
                if (outgoing.get(i).message.clientMessageId.equals(message.message.clientMessageId)) {
                    outgoing.set(i, message);
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                outgoing.add(message);
            }
            return put(timeline.withOutgoing(outgoing));
        }

        /** Drops an outgoing message (a failed message the user deleted); the timeline after it. */
        public ConversationSnapshot3 deleteOutgoingMessage(String conversationId, String clientMessageId)
                throws ProtocolException {
            ConversationSnapshot3 timeline = conversations.get(conversationId);
            if (timeline == null || timeline.findOutgoing(clientMessageId) == null) {
                throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Outgoing message does not exist");
            }
            ArrayList<OutgoingMessage> outgoing = new ArrayList<>(timeline.outgoing);
            for (int i = 0; i < outgoing.size(); i++) {
                if (outgoing.get(i).message.clientMessageId.equals(clientMessageId)) {
                    outgoing.remove(i);
                    break;
                }
            }
            return put(timeline.withOutgoing(outgoing));
        }

        /**
         * Applies one message-list page to the conversation's timeline. Messages that arrived by
         * realtime after the load started (created after anchorTime) and the anchor messages the
         * chat is looking at survive a page that does not hold them. changed reports a page older
         * than the conversation row the timeline already had, so the caller loads again.
         */
        public SnapshotUpdate applySendResult(Binding result, String conversationId) {
            ConversationSnapshot3 previous = timelineOf(conversationId);
            String before = previous.lastSeq();
            ConversationSnapshot3 next = previous.withMessage(result.message, result.conversation);
            // A confirmed message that does not follow the window's newest one means messages in
            // between were missed: the latest page is loaded again.
            boolean changed = !previous.hasNewer && before != null
                    && !ConversationSnapshot3.isNextSeq(before, result.message.conversationSeq)
                    && previous.findMessage(result.message.messageId) == null;
            put(next);
            return new SnapshotUpdate(next, changed);
        }

        public SnapshotUpdate applyMessageResult(ConversationRecord2 page, long anchorTime, String[] anchorIds) {
            ConversationSnapshot3 previous = timelineOf(page.conversationId);
            ConversationSnapshot3 next = previous.applyPage(page);
            for (Message2 message : previous.messages) {
                boolean keep = message.createdAt > anchorTime;
                for (String anchor : anchorIds) {
                    keep |= anchor.equals(message.messageId);
                }
                if (keep && next.findMessage(message.messageId) == null) {
                    next = next.withMessage(message, null);
                }
            }
            boolean changed = previous.conversation != null && page.conversation != null
                    && previous.conversation.updatedAt > page.conversation.updatedAt;
            put(next);
            return new SnapshotUpdate(next, changed);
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
            UserProfile profile = ((ConversationProfile) result).user;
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

    /** One attempt of a tracked request: its sequence, the auth session it used, token refreshes so far. */
    public static final class TrackedCall {
        public final long sequence;
        public final SessionTask session;
        public final int attempt;

        public TrackedCall(long sequence, SessionTask session, int attempt) {
            this.sequence = sequence;
            this.session = session;
            this.attempt = attempt;
        }
    }

    /** Tells a load's caller that it failed. */
    public static final class LoadFailure implements Runnable {
        public final SessionCallback callback;
        public final ProtocolException error;

        public LoadFailure(SessionCallback callback, ProtocolException error) {
            this.callback = callback;
            this.error = error;
        }

        @Override
        public void run() {
            callback.onFailure(error);
        }
    }

    /** The handle of one message load; cancelling silences its callback. */
    public static final class LoadHandle implements Cancellable {
        public final ChatClient client;
        public final RemovalRecord load;

        public LoadHandle(ChatClient client, RemovalRecord load) {
            this.client = client;
            this.load = load;
        }

        @Override
        public void cancel() {
            client.cancelLoad(load);
        }
    }

    /** Reloads a conversation's latest page once the delay passed, if the session is still the same. */
    public static final class RefreshConversationTask implements Runnable {
        public final ChatClient client;
        public final SessionTask account;
        public final String conversationId;

        public RefreshConversationTask(ChatClient client, SessionTask account, String conversationId) {
            this.client = client;
            this.account = account;
            this.conversationId = conversationId;
        }

        @Override
        public void run() {
            synchronized (client.lock) {
                if (client.activeSession == null || !client.activeSession.argument.equals(account.argument)
                        || client.state != 6) {
                    return;
                }
            }
            client.refreshConversation(conversationId, NoOpListener.INSTANCE);
        }
    }

    /**
     * Where timeline changes go besides the open chat: the disk cache of timelines
     * (ConversationStore mode 0), written per server and user.
     */
    public static final class TimelineEvents {
        public final ChatClient client;

        public TimelineEvents(ChatClient client) {
            this.client = client;
        }

        /** Saves a timeline the chat screen changed (sessionEpoch, server URL, user id). */
        public void dispatchTimeline(long epoch, String serverUrl, String user, ConversationSnapshot3 snapshot) {
            if (snapshot != null && user != null) {
                client.timelines.enqueueTimeline(epoch, serverUrl, user, snapshot);
            }
        }

        /** Saves the timeline a recall or delete reply (localId) changed. */
        public void publish(long localId, String serverUrl, String user, ChangeSet changes) {
            long epoch;
            synchronized (client.lock) {
                epoch = client.sessionEpoch;
            }
            dispatchTimeline(epoch, serverUrl, user, changes.timeline);
        }

        /** Saves a timeline a request changed, for the request's auth session. */
        public void publish(SessionTask account, String user, String serverUrl, ConversationSnapshot3 snapshot) {
            long epoch;
            synchronized (client.lock) {
                if (account != client.activeSession && (client.activeSession == null
                        || !client.activeSession.argument.equals(account.argument))) {
                    return;
                }
                epoch = client.sessionEpoch;
            }
            dispatchTimeline(epoch, serverUrl, user, snapshot);
        }
    }

    /** Which conversation the user has open, per auth session. */
    public static final class OpenConversations {
        public final ChatClient client;

        public OpenConversations(ChatClient client) {
            this.client = client;
        }

        /** Caller holds the client's lock. The open chat's conversation id, if account is current. */
        public String currentFor(SessionTask account) {
            ConversationSession chat = client.activeChat;
            return chat == null || account != client.activeSession ? null : chat.conversationId;
        }
    }

    /** Hands a send's result to its listener. */
    public static final class SendFinish implements Runnable {
        public final SendListener listener;
        public final ProtocolException error;

        public SendFinish(SendListener listener, ProtocolException error) {
            this.listener = listener;
            this.error = error;
        }

        @Override
        public void run() {
            if (listener != null) {
                listener.finish(error);
            }
        }
    }

    /** The timeline disk cache (ConversationStore mode 0) as requests update it. */
    public static final class TimelineCache {
        public final ChatClient client;

        public TimelineCache(ChatClient client) {
            this.client = client;
        }

        /** Saves a timeline a reply changed, for user under the server URL. */
        public void store(long gen, String serverUrl, String user, ConversationSnapshot3 timeline) {
            client.timelines.enqueueTimeline(client.sessionEpoch, serverUrl, user, timeline);
        }

        /** Drops the cached timeline of a conversation that was hidden or left. */
        public void remove(long gen, String serverUrl, String user, String conversationId) {
            client.timelines.startRequest(client.sessionEpoch, serverUrl, user, conversationId);
        }
    }

    /** Hands the cached friend directory to a directory just opened, then loads the server's page. */
    public static final class DirectoryCacheLoad implements ResultCallback4 {
        public final ChatClient client;
        public final MemberDirectory directory;

        public DirectoryCacheLoad(ChatClient client, MemberDirectory directory) {
            this.client = client;
            this.directory = directory;
        }

        @Override
        public void onFailure(DirectoryPage cached) {
            client.mainThread.runOnMainThread(new DirectoryCacheShow(client, directory, cached));
        }
    }

    /** On the main thread: shows the cached page and starts the first server page. */
    public static final class DirectoryCacheShow implements Runnable {
        public final ChatClient client;
        public final MemberDirectory directory;
        public final DirectoryPage cached;

        public DirectoryCacheShow(ChatClient client, MemberDirectory directory, DirectoryPage cached) {
            this.client = client;
            this.directory = directory;
            this.cached = cached;
        }

        @Override
        public void run() {
            directory.onPageLoaded(cached);
            client.requestDirectoryPage(directory, DIRECTORY_INITIAL, null);
        }
    }

    /** Cancels the page sync's load in flight. */
    public static final class PageSyncHandle implements Cancellable {
        public final ChatClient client;

        public PageSyncHandle(ChatClient client) {
            this.client = client;
        }

        @Override
        public void cancel() {
            client.cancelPageRequest();
        }
    }

    /** A pull-to-refresh of a conversation page ended. */
    public static final class PageRefresh implements ErrorCallback {
        public final ChatClient client;
        public final ConversationPage page;

        public PageRefresh(ChatClient client, ConversationPage page) {
            this.client = client;
            this.page = page;
        }

        @Override
        public void onError(ProtocolException error) {
            client.refreshPage(page, error);
        }
    }

    /** A home snapshot after the conversations removed meanwhile were taken out of it. */
    public static final class NormalizedHome {
        public final HomeSnapshot snapshot;
        public final boolean changed;

        public NormalizedHome(HomeSnapshot snapshot, boolean changed) {
            this.snapshot = snapshot;
            this.changed = changed;
        }
    }

    /** Reports a send nobody's chat page waits for to its progress listener. */
    public static final class SendOutcome implements ErrorCallback {
        public final ProgressListener listener;

        public SendOutcome(ProgressListener listener) {
            this.listener = listener;
        }

        @Override
        public void onError(ProtocolException error) {
            if (error == null) {
                listener.onSuccess();
            } else {
                listener.onFailure(error);
            }
        }
    }
}

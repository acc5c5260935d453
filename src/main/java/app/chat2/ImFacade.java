/*
 * Static entry point for the chat SDK, holding one process-wide SdkRuntime built by init. init
 * validates the server URLs and wires a ChatClient with its stores, call session, lifecycle
 * tracker and network monitor, then publishes the runtime. A later init with the same settings
 * does nothing, and any other settings throw. The other methods read the instance under the class
 * lock and then call the client or call session outside it. Before init they throw
 * NOT_INITIALIZED, return null or false, or answer the callback on the main thread. Unread
 * listeners added before init are queued and handed to the client during init.
 */
package app.chat2;

import android.app.Application;
import android.os.Vibrator;

import app.auth.LoginCallback2;
import app.chat.RealtimeProtocol;
import app.auth.User;
import app.common.SdkRuntime;
import app.dispatch.DispatchTask;
import app.dispatch.TaskDispatcher;
import app.feedback.MultiplexedHandler;
import app.home.sync.HomeSnapshotStore;
import app.media.codec.DeferredAction;
import app.ui.CallManager;
import app.ui.PendingAction;
import codec.PairHolder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;

public abstract class ImFacade {
    /**
     * Set by init and never cleared in this class. first to fifth hold the base URL, the WebSocket
     * URL, the config's fourth value, the ChatClient and the CallSession, in the order init builds
     * them.
     */
    public static SdkRuntime instance;
    /**
     * Unread listeners registered before init. init moves them to the client and empties the set.
     * LinkedHashSet keeps registration order and drops duplicates.
     */
    public static final LinkedHashSet<UnreadCountListener> pendingListeners = new LinkedHashSet<>();
    /**
     * Runnables run by flushRunnables. Unlike pendingListeners, this set is never drained, so each
     * flush runs every registered action again.
     */
    public static final LinkedHashSet<Runnable> pendingRunnables = new LinkedHashSet<>();

    /**
     * Last listener given to setGlobalListener. init reads it, so a listener set before init still
     * reaches the call session.
     */
    public static CallManager globalListener;

    /**
     * Synchronized on the class, the same lock the other methods use to read instance, so two
     * concurrent init calls cannot both build a runtime.
     */
    public static synchronized void init(Application context, ImConfig identity) throws ProtocolException {
        boolean existingMatches;
        Objects.requireNonNull(context, "application");
        Objects.requireNonNull(identity, "config");
        // Both URLs are validated before the instance check, so a repeated init compares
        // normalized forms. A null or whitespace-only WebSocket URL means none.
        String baseUrl = ImFacade.normalizeServerUrl((String) identity.second);
        String wsUrl = null;
        String wsUrlValue = (String) identity.third;
        if (wsUrlValue != null && !wsUrlValue.trim().isEmpty()) {
            wsUrl = RealtimeProtocol.validateWebSocketUrl(wsUrlValue);
        }
        SdkRuntime current = instance;
        // First init: the whole client graph is built and instance is assigned only at the end, so
        // readers see either no runtime or a complete one.
        if (current == null) {
            ChatDiagnostics.init(context);
            SyncRunner homeSyncRunner = new SyncRunner(new HomeSnapshotStore(context));
            ConversationStore homeSnapshotStore = new ConversationStore(new ConversationSyncClient(context));
            ChatClient sessionRef2 = new ChatClient(baseUrl, identity.fourth, homeSyncRunner, homeSnapshotStore);
            sessionRef2.setWebSocketUrl(wsUrl);
            sessionRef2.setMediaResolver(new PairHolder(context.getContentResolver()));
            Object vibratorService = context.getSystemService("vibrator");
            // Without a Vibrator system service, the client gets ReleaseListener.DEFAULT_CALLBACKS
            // instead of a handler.
            sessionRef2.setVibrationHandler(vibratorService instanceof Vibrator vib ? new MultiplexedHandler(5, vib) : ReleaseListener.DEFAULT_CALLBACKS);
            sessionRef2.setDraftStore(new PairHolder(context.getSharedPreferences("im.sdk.chat-drafts", 0)));
            sessionRef2.setReadCheckpointStore(new ChatSdkDispatcher(19, (Object) context.getSharedPreferences("im.sdk.read-checkpoints", 0)));
            sessionRef2.contextHolder = new PairHolder(context);
            ConnectionController ctrl = new ConnectionController(sessionRef2);
            CallSession callSession2 = new CallSession(context, baseUrl, ctrl);
            // The globalListener current at init time is posted to the call session;
            // setGlobalListener does the same for later changes.
            callSession2.runOnHandler(new TaskDispatcher(callSession2, 21, globalListener));
            sessionRef2.setCallSession(callSession2);
            ActivityLifecycleTracker activityLifecycleTracker = new ActivityLifecycleTracker(new SessionResumer(sessionRef2));
            NetworkMonitor networkMonitor = new NetworkMonitor(context, new ConnectionController(sessionRef2));
            context.registerActivityLifecycleCallbacks(activityLifecycleTracker);
            networkMonitor.register();
            // Listeners queued by addListener before init are attached in registration order, then
            // the queue is emptied.
            for (UnreadCountListener pendingListener : pendingListeners) {
                sessionRef2.addListener(pendingListener);
            }
            pendingListeners.clear();
            instance = new SdkRuntime(baseUrl, wsUrl, identity.fourth, sessionRef2, callSession2);
            return;
        }
        // Repeat init: the URLs are compared by equality, but the config's fourth value is
        // compared with ==.
        existingMatches = ((String) current.first).equals(baseUrl)
                && Objects.equals((String) instance.second, wsUrl)
                && instance.third == identity.fourth;
        if (!existingMatches) {
            throw new ProtocolException(ErrorCode.ALREADY_INITIALIZED,
                    "Popo IM is already initialized with a different configuration");
        }
    }

    /**
     * Accepts only absolute http or https URLs (scheme case-insensitive) that have a host and no
     * user info, query or fragment. It returns them with trailing slashes removed, so a path
     * ending "/api/" comes back ending "/api".
     */
    public static String normalizeServerUrl(String serverUrl) throws ProtocolException {
        String trimmed = serverUrl.trim();
        if (trimmed.isEmpty()) {
            throw new ProtocolException(ErrorCode.INVALID_CONFIG, "serverUrl must not be blank", null, 0);
        }
        try {
            // normalize() removes "." and ".." path segments before the checks run.
            URI uri = new URI(trimmed).normalize();
            String scheme = uri.getScheme();
            if (scheme == null
                    || (!"http".equals(scheme.toLowerCase(Locale.US))
                    && !"https".equals(scheme.toLowerCase(Locale.US)))
                    || uri.getHost() == null
                    || uri.getUserInfo() != null
                    || uri.getQuery() != null
                    || uri.getFragment() != null) {
                throw new ProtocolException(ErrorCode.INVALID_CONFIG,
                        "serverUrl must be an absolute HTTP(S) URL without credentials, query, or fragment", null, 0);
            }
            String normalized = uri.toString();
            // Strips every trailing slash, but never shortens the text below the length of the
            // scheme plus "://".
            while (normalized.endsWith("/")
                    && normalized.length() > scheme.length() + 3) {
                normalized = normalized.substring(0, normalized.length() - 1);
            }
            return normalized;
        } catch (URISyntaxException e) {
            throw new ProtocolException(ErrorCode.INVALID_CONFIG, "serverUrl is invalid", e, 0);
        }
    }

    public static String getCurrentUserId() {
        SdkRuntime current;
        synchronized (ImFacade.class) {
            current = instance;
        }
        // Null before init; otherwise the value comes from the client.
        return current == null ? null : ((ChatClient) current.fourth).getCurrentUserId();
    }

    /**
     * The scope is the userHash that UserIdentity computes from both the configured base URL and
     * the user id.
     */
    public static String getStorageScope(String userId) throws ProtocolException {
        Objects.requireNonNull(userId, "userId");
        SdkRuntime current;
        synchronized (ImFacade.class) {
            current = instance;
        }
        if (current == null) {
            throw new ProtocolException(ErrorCode.NOT_INITIALIZED,
                    "Popo IM must be initialized before creating storage scope");
        }
        return UserIdentity.create((String) current.first, userId).userHash;
    }

    public static long getMediaLimits() throws ProtocolException {
        SdkRuntime current;
        synchronized (ImFacade.class) {
            current = instance;
        }
        if (current == null) {
            throw new ProtocolException(ErrorCode.NOT_INITIALIZED,
                    "Popo IM must be initialized before reading media limits");
        }
        return ((ChatClient) current.fourth).getMediaLimits();
    }

    /**
     * A null type throws NullPointerException even before init is checked.
     */
    public static long getMediaLimit(MessageType type) throws ProtocolException {
        Objects.requireNonNull(type, "type");
        SdkRuntime current;
        synchronized (ImFacade.class) {
            current = instance;
        }
        if (current == null) {
            throw new ProtocolException(ErrorCode.NOT_INITIALIZED,
                    "Popo IM must be initialized before reading media limits");
        }
        return ((ChatClient) current.fourth).getMediaLimit(type);
    }

    /**
     * Each can... method returns false before init and otherwise asks the client about named
     * capability keys. Group creation and group QR codes each need "group_chat" as well as their
     * own key.
     */
    public static boolean canStartVoiceCall() {
        return ImFacade.checkCapability("voice_call");
    }

    public static boolean canStartVideoCall() {
        return ImFacade.checkCapability("video_call");
    }

    public static boolean canCreateGroup() {
        return ImFacade.checkCapability("create_group") && ImFacade.checkCapability("group_chat");
    }

    public static boolean canAddFriend() {
        return ImFacade.checkCapability("add_friend");
    }

    public static boolean canSendImage() {
        return ImFacade.checkCapability("image");
    }

    public static boolean canSendVoice() {
        return ImFacade.checkCapability("voice");
    }

    public static boolean canSendContactCard() {
        return ImFacade.checkCapability("contact_card");
    }

    public static boolean canSendFile() {
        return ImFacade.checkCapability("file");
    }

    public static boolean canForward() {
        return ImFacade.checkCapability("forward");
    }

    public static boolean canSendVideo() {
        return ImFacade.checkCapability("video");
    }

    public static boolean canSendEmoji() {
        return ImFacade.checkCapability("emoji");
    }

    public static boolean canUseGroupQrCode() {
        return ImFacade.checkCapability("group_chat") && ImFacade.checkCapability("group_qrcode");
    }

    public static boolean canGroupMemberAddFriend() {
        return ImFacade.checkCapability("group_member_add_friend");
    }

    /** The conversation list menu's "clear unread" item: enabled while the home snapshot counts unread messages. */
    public static boolean isClearEnabled() {
        HomeSnapshot home = currentHome();
        return home != null && home.unreadMessages > 0;
    }

    /** The conversation list menu's "delete conversations" item: enabled while the home snapshot lists any. */
    public static boolean isDeleteEnabled() {
        HomeSnapshot home = currentHome();
        return home != null && !home.conversations.isEmpty();
    }

    /** The conversation list menu's notification settings item: the system page exists from Android 8.0 on. */
    public static boolean isSettingsEnabled() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O;
    }

    /** The home snapshot of the client, or null before init or before the first sync. */
    private static HomeSnapshot currentHome() {
        SdkRuntime current;
        synchronized (ImFacade.class) {
            current = instance;
        }
        return current == null ? null : ((ChatClient) current.fourth).homeCache.load();
    }

    /**
     * The instance is read under the lock and the client is queried outside it, so a capability
     * query never runs while the class lock is held.
     */
    private static boolean checkCapability(String key) {
        SdkRuntime current;
        synchronized (ImFacade.class) {
            current = instance;
        }
        return current != null && ((ChatClient) current.fourth).hasCapability(key);
    }

    /**
     * The listener is stored even before init so that init can pass it on. After init it is also
     * posted to the call session, outside the lock.
     */
    public static void setGlobalListener(CallManager listener) {
        CallSession callSession2;
        synchronized (ImFacade.class) {
            globalListener = listener;
            SdkRuntime current = instance;
            if (current == null) return;
            callSession2 = (CallSession) current.fifth;
        }
        callSession2.runOnHandler(new TaskDispatcher(callSession2, 21, listener));
    }

    /**
     * Before init, the listener is queued under the same lock that init holds while draining the
     * queue. So it is either queued before the drain or added to the live client.
     */
    public static void addListener(UnreadCountListener listener) {
        ChatClient sessionRef;
        Objects.requireNonNull(listener, "listener");
        synchronized (ImFacade.class) {
            sessionRef = instance == null ? null : (ChatClient) instance.fourth;
            if (sessionRef == null) {
                pendingListeners.add(listener);
                return;
            }
        }
        sessionRef.addListener(listener);
    }

    /**
     * Before init this only removes the listener from the queue; after init it removes it from the
     * client.
     */
    public static void removeListener(UnreadCountListener listener) {
        ChatClient sessionRef;
        Objects.requireNonNull(listener, "listener");
        synchronized (ImFacade.class) {
            sessionRef = instance == null ? null : (ChatClient) instance.fourth;
            if (sessionRef == null) {
                pendingListeners.remove(listener);
                return;
            }
        }
        sessionRef.removeListener(listener);
    }

    /**
     * Unlike addListener, connection listeners are not queued: before init the call does nothing
     * and the listener stays unregistered.
     */
    public static void addConnectionListener(PendingAction listener) {
        ChatClient sessionRef;
        Objects.requireNonNull(listener, "listener");
        synchronized (ImFacade.class) {
            sessionRef = instance == null ? null : (ChatClient) instance.fourth;
        }
        if (sessionRef != null) {
            sessionRef.addConnectionListener(listener);
        }
    }

    public static void removeConnectionListener(PendingAction listener) {
        ChatClient sessionRef;
        Objects.requireNonNull(listener, "listener");
        synchronized (ImFacade.class) {
            sessionRef = instance == null ? null : (ChatClient) instance.fourth;
        }
        if (sessionRef != null) {
            sessionRef.removeConnectionListener(listener);
        }
    }

    /**
     * Posts a CallTimerTask to the call session and resets the client, but keeps the runtime. So
     * init with a different configuration still throws afterwards.
     */
    public static void reset() {
        SdkRuntime ref;
        synchronized (ImFacade.class) {
            ref = instance;
        }
        if (ref != null) {
            CallSession callSession = (CallSession) ref.fifth;
            callSession.runOnHandler(new CallTimerTask(callSession, 1));
            ((ChatClient) ref.fourth).reset();
        }
    }

    public static synchronized void addPendingRunnable(Runnable action) {
        // A null action throws NullPointerException with the message "listener".
        pendingRunnables.add(Objects.requireNonNull(action, "listener"));
    }

    public static synchronized void removePendingRunnable(Runnable action) {
        pendingRunnables.remove(action);
    }

    /**
     * Copies the set under the lock and posts the copy to the main thread. Changes made during the
     * flush do not affect it, and the set itself is not cleared.
     */
    public static void flushRunnables() {
        ArrayList<Runnable> runnables;
        synchronized (ImFacade.class) {
            runnables = new ArrayList<>(pendingRunnables);
        }
        final ArrayList<Runnable> finalRunnables = runnables;
        MainThreadExecutor.mainThread.runOnMainThread(new DeferredAction(27, finalRunnables));
    }

    /**
     * The open and search methods share one shape. Null arguments throw NullPointerException, a
     * missing runtime throws NOT_INITIALIZED, and everything else is the client's call.
     */
    public static ConversationSession openChat(String conversationId, String messageId) throws ProtocolException {
        Objects.requireNonNull(conversationId, "conversationId");
        SdkRuntime current;
        synchronized (ImFacade.class) {
            current = instance;
        }
        if (current == null) {
            throw new ProtocolException(ErrorCode.NOT_INITIALIZED,
                    "Popo IM must be initialized before opening a chat");
        }
        return ((ChatClient) current.fourth).openChat(conversationId, messageId);
    }

    public static MessageSearchSession searchMessages(String conversationId) throws ProtocolException {
        Objects.requireNonNull(conversationId, "conversationId");
        SdkRuntime current;
        synchronized (ImFacade.class) {
            current = instance;
        }
        if (current == null) {
            throw new ProtocolException(ErrorCode.NOT_INITIALIZED,
                    "Popo IM must be initialized before searching messages");
        }
        return ((ChatClient) current.fourth).searchMessages(conversationId);
    }

    public static ForwardSession forwardMessage(String sourceConversationId, String messageId)
            throws ProtocolException {
        Objects.requireNonNull(sourceConversationId, "sourceConversationId");
        Objects.requireNonNull(messageId, "sourceMid");
        SdkRuntime current;
        synchronized (ImFacade.class) {
            current = instance;
        }
        if (current == null) {
            throw new ProtocolException(ErrorCode.NOT_INITIALIZED,
                    "Popo IM must be initialized before forwarding");
        }
        return ((ChatClient) current.fourth).forwardMessage(sourceConversationId, messageId);
    }

    public static MemberDirectory openContacts() throws ProtocolException {
        SdkRuntime current;
        synchronized (ImFacade.class) {
            current = instance;
        }
        if (current == null) {
            throw new ProtocolException(ErrorCode.NOT_INITIALIZED,
                    "Popo IM must be initialized before opening contacts");
        }
        return ((ChatClient) current.fourth).openContacts();
    }

    /**
     * Validates the user id before the client call. The false flag here, against true in
     * openUserProfileRefresh, is the only difference between the two.
     */
    public static FriendProfileSession openUserProfile(String userId) throws ProtocolException {
        Objects.requireNonNull(userId, "userId");
        SdkRuntime current;
        synchronized (ImFacade.class) {
            current = instance;
        }
        if (current == null) {
            throw new ProtocolException(ErrorCode.NOT_INITIALIZED,
                    "Popo IM must be initialized before opening a user profile");
        }
        ConversationProfile.validateUserId(userId);
        return ((ChatClient) current.fourth).openUserProfile(userId, null, false);
    }

    public static FriendProfileSession openUserProfileRefresh(String userId) throws ProtocolException {
        Objects.requireNonNull(userId, "userId");
        SdkRuntime current;
        synchronized (ImFacade.class) {
            current = instance;
        }
        if (current == null) {
            throw new ProtocolException(ErrorCode.NOT_INITIALIZED,
                    "Popo IM must be initialized before opening a user profile");
        }
        ConversationProfile.validateUserId(userId);
        return ((ChatClient) current.fourth).openUserProfile(userId, null, true);
    }

    public static FriendProfileSession openUserProfileFromProfile(ConversationProfile profile)
            throws ProtocolException {
        Objects.requireNonNull(profile, "profile");
        SdkRuntime current;
        synchronized (ImFacade.class) {
            current = instance;
        }
        if (current == null) {
            throw new ProtocolException(ErrorCode.NOT_INITIALIZED,
                    "Popo IM must be initialized before opening a user profile");
        }
        // No id validation is done here. The id is taken from the given profile, and the profile
        // itself is also passed to the client.
        return ((ChatClient) current.fourth).openUserProfile(profile.user.userId, profile, true);
    }

    public static FriendRequestCenter openFriendRequests() throws ProtocolException {
        SdkRuntime current;
        synchronized (ImFacade.class) {
            current = instance;
        }
        if (current == null) {
            throw new ProtocolException(ErrorCode.NOT_INITIALIZED,
                    "Popo IM must be initialized before opening friend requests");
        }
        return ((ChatClient) current.fourth).openFriendRequests();
    }

    public static MemberDirectory openGroupMembers(String groupId) throws ProtocolException {
        Objects.requireNonNull(groupId, "groupId");
        SdkRuntime current;
        synchronized (ImFacade.class) {
            current = instance;
        }
        if (current == null) {
            throw new ProtocolException(ErrorCode.NOT_INITIALIZED,
                    "Popo IM must be initialized before opening group members");
        }
        return ((ChatClient) current.fourth).openGroupMembers(groupId);
    }

    public static GroupProfileSession openGroupInfo(String groupId) throws ProtocolException {
        Objects.requireNonNull(groupId, "groupId");
        SdkRuntime current;
        synchronized (ImFacade.class) {
            current = instance;
        }
        if (current == null) {
            throw new ProtocolException(ErrorCode.NOT_INITIALIZED,
                    "Popo IM must be initialized before opening group information");
        }
        return ((ChatClient) current.fourth).openGroupInfo(groupId);
    }

    public static SearchSession openSearch() throws ProtocolException {
        SdkRuntime current;
        synchronized (ImFacade.class) {
            current = instance;
        }
        if (current == null) {
            throw new ProtocolException(ErrorCode.NOT_INITIALIZED,
                    "Popo IM must be initialized before searching");
        }
        return ((ChatClient) current.fourth).openSearch();
    }

    /**
     * Checks run in order: nulls, then the runtime, then the token format, then the request id.
     * For example, "req-42" passes the id check, while an empty id or a 65-character id throws
     * INVALID_ARGUMENT.
     */
    public static ReleasableHandle joinGroupByInvitation(
            String inviteToken,
            String requestId,
            ForwardResultCallback callback
    ) throws ProtocolException {
        Objects.requireNonNull(inviteToken, "payload");
        Objects.requireNonNull(requestId, "requestId");
        ChatClient current = requireSession("joining a group invitation");
        GroupInviteQr.parseInviteToken(inviteToken);
        if (!requestId.matches("[A-Za-z0-9._:-]{1,64}")) {
            throw new ProtocolException(
                    ErrorCode.INVALID_ARGUMENT,
                    "Invalid group join request id"
            );
        }
        return current.joinGroup(3, inviteToken, requestId, callback);
    }

    /**
     * Unlike the other readers, this returns the client while still holding the lock. The error
     * message ends with the given operation text.
     */
    public static ChatClient requireSession(String operation) throws ProtocolException {
        synchronized (ImFacade.class) {
            if (instance == null) {
                throw new ProtocolException(ErrorCode.NOT_INITIALIZED,
                        "Popo IM must be initialized before ".concat(operation));
            }
            return (ChatClient) instance.fourth;
        }
    }

    public static User getSettings() {
        SdkRuntime current;
        synchronized (ImFacade.class) {
            current = instance;
        }
        return current == null ? null : ((ChatClient) current.fourth).getSettings();
    }

    public static Conversation findConversation(String conversationId) {
        ChatClient current;
        synchronized (ImFacade.class) {
            current = instance == null ? null : (ChatClient) instance.fourth;
        }
        return current == null ? null : current.findConversation(conversationId);
    }

    public static ChatMember findUser(String userId) {
        ChatClient current;
        synchronized (ImFacade.class) {
            current = instance == null ? null : (ChatClient) instance.fourth;
        }
        return current == null ? null : current.findUser(userId);
    }

    public static void dispatchRequest(LoginCallback2 request) {
        ChatClient session;
        synchronized (ImFacade.class) {
            session = instance == null ? null : (ChatClient) instance.fourth;
        }
        if (session == null) {
            // Before init, the request is handed to a DeferredAction on the main thread instead of
            // the client.
            MainThreadExecutor.mainThread.runOnMainThread(new DeferredAction(29, request));
        } else {
            session.dispatchRequest(request);
        }
    }

    public static void callFriendRequestAction(String action, ErrorCallback callback) {
        SdkRuntime current;
        synchronized (ImFacade.class) {
            current = instance;
        }
        if (current == null) {
            // Before init, the callback is answered on the main thread and nothing reaches the
            // call session.
            MainThreadExecutor.mainThread.runOnMainThread(new CallInitCallback(callback, 2));
            return;
        }
        // "accept", "decline" and "cancel" are sent as named, and any other text maps to -1. A
        // null action throws NullPointerException here, but only after init.
        int actionType = switch (action) {
            case "accept" -> 0;
            case "decline" -> 2;
            case "cancel" -> 1;
            default -> -1;
        };
        CallSession callSession = (CallSession) current.fifth;
        // Unknown actions hang up
        switch (actionType) {
            default -> {
                callSession.runOnHandler(new DispatchTask(callSession, "hangup", callback, 9));
            }
            case 0 -> callSession.runOnHandler(new DispatchTask(callSession, "accept", callback, 9));
            case 1 -> callSession.runOnHandler(new DispatchTask(callSession, "cancel", callback, 9));
            case 2 -> callSession.runOnHandler(new DispatchTask(callSession, "decline", callback, 9));
        }
    }

    /**
     * Starts a 1:1 call from this device to a user (the chat screen's call options). Before init
     * the callback hears NOT_INITIALIZED and nothing is sent; otherwise the call session creates the
     * call (app.tasks.DispatchTask kind 1) and the callback hears the outcome on its thread.
     */
    public static void startCall(String targetUserId, MediaKind media, app.auth.ActionCallback callback) {
        Objects.requireNonNull(targetUserId, "targetUserId");
        Objects.requireNonNull(media, "media");
        SdkRuntime current;
        synchronized (ImFacade.class) {
            current = instance;
        }
        if (current == null) {
            MainThreadExecutor.mainThread.runOnMainThread(new CallInitCallback(callback, 2));
            return;
        }
        CallSession callSession = (CallSession) current.fifth;
        callSession.runOnHandler(new app.tasks.DispatchTask(callSession, callback, targetUserId, media, 1));
    }
}

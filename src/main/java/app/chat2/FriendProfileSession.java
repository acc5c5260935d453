/*
 * Keeps the state of one friend profile page as a chain of SessionSnapshot values, each versioned
 * one higher than the last. It pushes every new snapshot to registered listeners on the main
 * thread. Public operations check under lock that the session is open and idle, raise a busy flag
 * or marker and notify listeners. They then hand the work to the owning ChatClient outside the
 * lock. Results return through onOperationCompleted and onOperationFailed, while conversation,
 * settings, relationship and profile updates merge into the payload. close and failOperation clear
 * isVideo, after which operations throw CANCELLED and updates are ignored.
 */
package app.chat2;

import app.auth.DispatchTask;
import app.ui.FragmentTarget;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.json.JSONObject;
import app.settings.ConversationSettingUpdate;

public final class FriendProfileSession implements AutoCloseable {
    public final ChatClient owner;
    public final MainThreadExecutor callbackDispatcher;
    public final String userId;
    public final Object lock = new Object();
    /**
     * Maps each listener, in insertion order, to the sequence number it got when added;
     * notifyListeners passes that number with each dispatch.
     */
    public final LinkedHashMap<FragmentTarget, Long> listeners = new LinkedHashMap<>();
    public long listenerSeq;
    public SessionSnapshot state;
    /**
     * Holds the block value requested by setBlocked; onOperationFailed compares it with the
     * payload to tell whether the failed block already took effect.
     */
    public Boolean pendingBlock;
    /**
     * blockPending and operationPending mark operations that no snapshot flag shows; while either
     * is set, new operations return or throw.
     */
    public boolean blockPending;
    public boolean operationPending;
    /**
     * Holds the settings change sent by updateSettings; failOperation clears it.
     */
    public ConversationSettingUpdate pendingRequest;

    public FriendProfileSession(ChatClient owner, MainThreadExecutor callbackDispatcher,
            String userId, ConversationProfile root) {
        this.owner = Objects.requireNonNull(owner, "owner");
        this.callbackDispatcher = Objects.requireNonNull(callbackDispatcher,
                "callbackDispatcher");
        this.userId = Objects.requireNonNull(userId, "userId");
        // The version starts at 1, the first flag is raised when no root profile is given, and
        // isVideo true marks the session open.
        state = new SessionSnapshot(1L, root, root == null, false, false, false, false, true,
                0, null);
    }

    /**
     * A listener already registered is ignored, so it gets no second sequence number or snapshot.
     * A new listener receives the current snapshot at once, dispatched outside the lock.
     */
    public void addListener(FragmentTarget listener) {
        Objects.requireNonNull(listener, "listener");
        long target;
        SessionSnapshot snapshot;
        synchronized (lock) {
            if (listeners.containsKey(listener)) return;
            target = ++listenerSeq;
            listeners.put(listener, target);
            snapshot = state;
        }
        callbackDispatcher.runOnMainThread(new DispatchTask(this, listener, target, snapshot, 6));
    }

    /**
     * Applies only to an open session whose payload has the same conversation id. If withSummary
     * returns the same instance, nothing changed and no version is spent. Otherwise the busy flags
     * carry over and any recorded error is cleared.
     */
    public void onConversationChanged(Conversation conversation) {
        synchronized (lock) {
            var current = state;
            var payload = (ConversationProfile) current.payload;
            if (!current.isVideo || payload == null
                    || !payload.conversationId.equals(conversation.conversationId)) {
                return;
            }
            var merged = payload.withSummary(conversation);
            if (merged == payload) return;
            var current2 = state;
            state = createState(merged, current2.isMuted, current2.isHeld, current2.isRinging,
                    current2.isConnecting, current2.isActive, true, 0, null);
        }
        notifyListeners();
    }

    /**
     * Follows the onConversationChanged pattern but matches on the first user in users; a
     * ProtocolException from the merge leaves the state untouched.
     */
    public void onSettingsUpdated(CacheStore users) {
        synchronized (lock) {
            var current = state;
            var payload = (ConversationProfile) current.payload;
            if (!current.isVideo || payload == null
                    || !userId.equals(((UserProfile) users.first).userId)) {
                return;
            }
            ConversationProfile merged;
            try {
                merged = payload.withUser(users);
            } catch (ProtocolException ignored) {
                return;
            }
            if (merged == payload) return;
            var current2 = state;
            state = createState(merged, current2.isMuted, current2.isHeld, current2.isRinging,
                    current2.isConnecting, current2.isActive, true, 0, null);
        }
        notifyListeners();
    }

    @Override
    public void close() {
        CancellableRequest request;
        // Locks the owner rather than this session, because friendSessions and the accumulator
        // belong to the owner. A session no longer registered returns here, so a second close does
        // nothing.
        synchronized (owner.lock) {
            if (!owner.friendSessions.containsKey(this)) return;
            var state = owner.friendSessions.remove(this);
            request = null;
            if (state != null) {
                state.dirty = true;
                var changes = owner.activeAccumulator;
                if (changes != null) changes.muteChanges.remove(state);
                // The pending request is taken under the owner lock but cancelled only after that
                // lock is released.
                request = state.pendingState;
                state.pendingState = null;
            }
        }
        if (request != null) request.cancel();
        // failOperation ends the session: it clears isVideo and publishes a last snapshot carrying
        // this error.
        failOperation(new ProtocolException(ErrorCode.CANCELLED,
                "Friend profile page closed"));
    }

    /**
     * Works like onSettingsUpdated, but merges through merge(users).
     */
    public void onRelationshipChanged(CacheStore users) {
        synchronized (lock) {
            var current = state;
            var payload = (ConversationProfile) current.payload;
            if (!current.isVideo || payload == null
                    || !userId.equals(((UserProfile) users.first).userId)) {
                return;
            }
            ConversationProfile merged;
            try {
                merged = payload.merge(users);
            } catch (ProtocolException ignored) {
                return;
            }
            if (merged == payload) return;
            var current2 = state;
            state = createState(merged, current2.isMuted, current2.isHeld, current2.isRinging,
                    current2.isConnecting, current2.isActive, true, 0, null);
        }
        notifyListeners();
    }

    /**
     * Parses under lock using the current conversation id, and unparsable data is dropped.
     * applyProfile then checks everything again, because the state can change between the two
     * locks.
     */
    public void applyJson(JSONObject data) {
        ConversationProfile incoming;
        synchronized (lock) {
            var current = state;
            if (!current.isVideo || current.payload == null) return;
            try {
                incoming = ConversationProfile.parse(data,
                        ((ConversationProfile) current.payload).conversationId);
            } catch (ProtocolException ignored) {
                return;
            }
        }
        applyProfile(incoming);
    }

    /**
     * Replaces the payload with a full profile for this user unless it is older or equal, and
     * keeps the busy flags. Example: with payload updatedAt 10, an incoming 9 is ignored and an
     * incoming 10 with different content replaces it.
     */
    public void applyProfile(ConversationProfile incoming) {
        synchronized (lock) {
            var current = state;
            var payload = (ConversationProfile) current.payload;
            if (!current.isVideo || payload == null
                    || !userId.equals(incoming.user.userId)
                    || incoming.updatedAt < payload.updatedAt
                    || incoming.equals(payload)) {
                return;
            }
            var current2 = state;
            state = createState(incoming, current2.isMuted, current2.isHeld, current2.isRinging,
                    current2.isConnecting, current2.isActive, true, 0, null);
        }
        notifyListeners();
    }

    /**
     * Unlike the other operations, a busy or unusable session throws here instead of returning.
     * Action 4 compares the request value with the pinned setting, and any other action compares
     * it with muted. A value that already matches posts a CallInitCallback for cb without calling
     * the owner.
     */
    public void updateSettings(ConversationSettingUpdate request, ErrorCallback cb)
            throws ProtocolException {
        String conversationId;
        synchronized (lock) {
            checkSessionOpen();
            var current = state;
            var payload = (ConversationProfile) current.payload;
            if (payload == null || !payload.settings.active) {
                throw new ProtocolException(ErrorCode.CONVERSATION_NOT_FOUND,
                        "Conversation settings are not available");
            }
            if (operationPending || current.isMuted || current.isHeld
                    || current.isRinging || current.isConnecting || current.isActive
                    || blockPending) {
                throw new ProtocolException(ErrorCode.CANCELLED,
                        "Another profile operation is in progress");
            }
            if (request.action == 4 && !payload.settings.pinnable) {
                throw new ProtocolException(ErrorCode.CONVERSATION_NOT_FOUND,
                        "An empty conversation cannot be pinned");
            }
            boolean unchanged;
            if (request.action == 4) {
                unchanged = payload.settings.pinned == (Boolean) Objects.requireNonNull(
                        request.value);
            } else {
                unchanged = payload.settings.muted
                        == (Boolean) Objects.requireNonNull(request.value);
            }
            if (unchanged) {
                callbackDispatcher.runOnMainThread(new CallInitCallback(cb, 0));
                return;
            }
            conversationId = payload.conversationId;
            // operationPending blocks other operations while the settings call runs, and the new
            // snapshot clears every busy flag.
            operationPending = true;
            pendingRequest = request;
            state = createState(payload, false, false, false, false, false, true, 0, null);
        }
        notifyListeners();
        owner.updateConversationSettings(conversationId, request,
                new ConversationCallback(this, request, cb, 0));
    }

    /**
     * Removal needs a friend relation, and a busy session returns silently; otherwise isConnecting
     * is raised and operation 5 is dispatched.
     */
    public void removeFriend() throws ProtocolException {
        synchronized (lock) {
            checkSessionOpen();
            var payload = (ConversationProfile) state.payload;
            if (payload == null || !payload.isFriend()) {
                throw new ProtocolException(ErrorCode.PROFILE_NOT_FOUND,
                        "Friend relation is no longer available");
            }
            var current = state;
            if (current.isMuted || current.isHeld || current.isRinging || current.isConnecting
                    || current.isActive || blockPending || operationPending) {
                return;
            }
            state = createState(payload, false, false, false, true, false, true, 0, null);
        }
        notifyListeners();
        owner.dispatchFriendOperation(this, 5, null, 0, null, null);
    }

    public SessionSnapshot getState() {
        synchronized (lock) {
            return state;
        }
    }

    // Each new state carries the next version number.
    public SessionSnapshot createState(ConversationProfile payload, boolean muted, boolean held,
            boolean ringing, boolean connecting, boolean active, boolean video,
            int action, ProtocolException error) {
        // Reads state, so callers must hold lock; every caller shown does.
        return new SessionSnapshot(state.timestamp + 1L, payload, muted, held, ringing,
                connecting, active, video, action, error);
    }

    /**
     * A failed block whose target already matches the payload ends with no error recorded. So does
     * a failed removal when the payload is no longer a friend. Any other failure clears the busy
     * flags and records the error with its failure kind.
     */
    public void onOperationFailed(int action, ProtocolException exception) {
        synchronized (lock) {
            var current = state;
            if (!current.isVideo) return;
            var restorePendingBlock = action == 4 && pendingBlock != null
                    && current.payload != null
                    && ((ConversationProfile) current.payload).blocked == pendingBlock;
            if (action == 4) {
                blockPending = false;
                pendingBlock = null;
            }
            if (restorePendingBlock) {
                state = createState((ConversationProfile) state.payload, false, false, false,
                        false, false, true, 0, null);
            } else if (action == 5 && state.payload != null
                    && !((ConversationProfile) state.payload).isFriend()) {
                state = createState((ConversationProfile) state.payload, false, false, false,
                        false, false, true, 0, null);
            } else {
                var payload = (ConversationProfile) state.payload;
                // For operation 6, a disabled capability or a missing profile also turns reporting
                // off in the payload.
                if (action == 6 && (exception.code == ErrorCode.CAPABILITY_DISABLED
                        || exception.code == ErrorCode.PROFILE_NOT_FOUND) && payload != null) {
                    payload = payload.withReportDisabled();
                }
                // Operation slots 0..5 are reported as failure kinds 1..6.
                int slot = ArgChecks.toSlot(action);
                // An unknown action throws while the lock is still held, so the state stays
                // unchanged and listeners are not notified.
                if (slot < 0 || slot > 5) {
                    throw new IllegalStateException("Unknown profile operation");
                }
                state = createState(payload, false, false, false, false, false, true,
                        slot + 1, exception);
            }
        }
        notifyListeners();
    }

    /**
     * Results for another user or for a closed session are dropped. The newer profile by updatedAt
     * wins, and ties go to the incoming one: with current 10, an incoming 8 keeps current and an
     * incoming 10 replaces it.
     */
    public void onOperationCompleted(int action, ConversationProfile payload) {
        synchronized (lock) {
            if (!state.isVideo || !userId.equals(payload.user.userId)) return;
            if (action == 4) {
                blockPending = false;
                pendingBlock = null;
            }
            var current = (ConversationProfile) state.payload;
            var next = current != null && payload.updatedAt < current.updatedAt
                    ? current : payload;
            state = createState(next, false, false, false, false, false, true, 0, null);
        }
        notifyListeners();
    }

    /**
     * Clears only the snapshot busy flags; blockPending and operationPending stay set.
     */
    public void cancelPending() {
        synchronized (lock) {
            var current = state;
            if (!current.isVideo) return;
            state = createState((ConversationProfile) current.payload, false, false, false,
                    false, false, true, 0, null);
        }
        notifyListeners();
    }

    /**
     * Entries and state are copied under lock, so dispatch runs outside it and every listener
     * receives the same snapshot.
     */
    public void notifyListeners() {
        List<Map.Entry<FragmentTarget, Long>> snapshot;
        SessionSnapshot callbackState;
        synchronized (lock) {
            snapshot = new ArrayList<>(listeners.entrySet());
            callbackState = state;
        }
        for (var entry : snapshot) {
            callbackDispatcher.runOnMainThread(new DispatchTask(this, entry.getKey(),
                    entry.getValue(), callbackState, 6));
        }
    }

    /**
     * No payload check is made here; isHeld marks operation 2 as running.
     */
    public void startFavorite() throws ProtocolException {
        synchronized (lock) {
            checkSessionOpen();
            var current = state;
            if (current.isMuted || current.isHeld || current.isRinging
                    || current.isConnecting || current.isActive || blockPending
                    || operationPending) {
                return;
            }
            state = createState((ConversationProfile) current.payload, false, true, false,
                    false, false, true, 0, null);
        }
        notifyListeners();
        owner.dispatchFriendOperation(this, 2, null, 0, null, null);
    }

    /**
     * Arguments are checked before locking: idempotencyKey must be 1 to 64 letters, digits, dots,
     * underscores, colons or hyphens, so "a:b-1" passes and "a b" fails. A missing profile or
     * disabled reporting throws, while a busy session returns. isActive is raised and operation 6
     * carries reason and the key.
     */
    public void reportUser(int reason, String idempotencyKey) throws ProtocolException {
        ArgChecks.requireValid(reason, "reason");
        Objects.requireNonNull(idempotencyKey, "requestId");
        if (!idempotencyKey.matches("[A-Za-z0-9._:-]{1,64}")) {
            throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "requestId is invalid");
        }
        synchronized (lock) {
            checkSessionOpen();
            var current = state;
            var payload = (ConversationProfile) current.payload;
            if (payload == null) {
                throw new ProtocolException(ErrorCode.PROFILE_NOT_FOUND,
                        "User profile is no longer available");
            }
            if (!payload.canReportUser) {
                throw new ProtocolException(ErrorCode.CAPABILITY_DISABLED,
                        "User reporting is disabled");
            }
            if (current.isMuted || current.isHeld || current.isRinging
                    || current.isConnecting || current.isActive || blockPending
                    || operationPending) {
                return;
            }
            state = createState(payload, false, false, false, false, true, true, 0, null);
        }
        notifyListeners();
        owner.dispatchFriendOperation(this, 6, null, reason, idempotencyKey, null);
    }

    /**
     * Reads state without locking; every caller already holds lock.
     */
    public void checkSessionOpen() throws ProtocolException {
        if (!state.isVideo) {
            throw new ProtocolException(ErrorCode.CANCELLED, "Friend profile session is closed");
        }
    }

    /**
     * A value the payload already has, or a busy session, returns silently. No snapshot flag is
     * raised; blockPending and pendingBlock guard the operation, and the new value goes as the
     * last argument.
     */
    public void setBlocked(boolean blocked) throws ProtocolException {
        synchronized (lock) {
            checkSessionOpen();
            var current = state;
            var payload = (ConversationProfile) current.payload;
            if (payload == null || !payload.canBlockUser) {
                throw new ProtocolException(ErrorCode.PROFILE_NOT_FOUND,
                        "User block setting is no longer available");
            }
            if (payload.blocked == blocked
                    || current.isMuted || current.isHeld || current.isRinging
                    || current.isConnecting || current.isActive || blockPending || operationPending) {
                return;
            }
            blockPending = true;
            pendingBlock = blocked;
            state = createState(payload, false, false, false, false, false, true, 0, null);
        }
        notifyListeners();
        owner.dispatchFriendOperation(this, 4, null, 0, null, blocked);
    }

    /**
     * Clears every pending marker and publishes a snapshot with isVideo false and failure kind 7.
     * No method shown sets isVideo true again, so checkSessionOpen throws from then on.
     */
    public void failOperation(ProtocolException exception) {
        synchronized (lock) {
            var current = state;
            if (!current.isVideo) return;
            operationPending = false;
            blockPending = false;
            pendingBlock = null;
            pendingRequest = null;
            state = createState((ConversationProfile) current.payload, false, false, false,
                    false, false, false, 7, exception);
        }
        notifyListeners();
    }

    public void setRemark(String remark) throws ProtocolException {
        // Trimming comes before validation, so "  Ann  " is checked and sent as "Ann"; a null
        // remark throws NullPointerException.
        var normalized = remark.trim();
        synchronized (lock) {
            checkSessionOpen();
            var payload = (ConversationProfile) state.payload;
            if (payload == null || !payload.canSetRemark) {
                throw new ProtocolException(ErrorCode.PROFILE_NOT_FOUND,
                        "Friend remark is no longer available");
            }
            // The limit counts code points, so a surrogate pair counts once; chars below 0x20 and
            // 0x7F are rejected.
            if (normalized.codePointCount(0, normalized.length()) > 80
                    || normalized.chars().anyMatch(value -> value < 0x20 || value == 0x7f)) {
                throw new ProtocolException(ErrorCode.INVALID_ARGUMENT,
                        "Friend remark is invalid");
            }
            var current = state;
            // An unchanged remark or a busy session returns without dispatching; otherwise
            // isRinging marks operation 3.
            if (normalized.equals(payload.remark) || current.isMuted || current.isHeld
                    || current.isRinging || current.isConnecting || current.isActive
                    || blockPending || operationPending) {
                return;
            }
            state = createState(payload, false, false, true, false, false, true, 0, null);
        }
        notifyListeners();
        owner.dispatchFriendOperation(this, 3, normalized, 0, null, null);
    }

    /**
     * Fetches the profile again (operation 1, GET /app/sdk/users/profile). The loading flag is set
     * while it runs, over the profile already shown; the result replaces the profile through
     * onOperationCompleted(1, profile), a failure arrives as onOperationFailed(1, error). A busy
     * session ignores the call.
     */
    public void refresh() throws ProtocolException {
        synchronized (lock) {
            checkSessionOpen();
            var current = state;
            if (current.isMuted || current.isHeld || current.isRinging
                    || current.isConnecting || current.isActive || blockPending
                    || operationPending) {
                return;
            }
            state = createState((ConversationProfile) current.payload, true, false, false,
                    false, false, true, 0, null);
        }
        notifyListeners();
        owner.dispatchFriendOperation(this, 1, null, 0, null, null);
    }
}

/*
 * Keeps friend-request listeners and validates friend operations before handing them to the owning
 * ChatClient. lock guards the listeners, the open flag and the sequence counter; notifyListeners
 * snapshots the listeners under that lock and posts one task per listener to the main-thread
 * dispatcher. Each request method validates its arguments, checks that the center is open, then
 * calls owner.submitFriendOperation with an operation code. When the client holds operations for
 * this center, close() marks them dirty, cancels their pending calls and then resets the center so
 * that later calls fail with CANCELLED.
 */
package app.chat2;

import app.dispatch.DispatchTask;
import app.ui.FriendRequestListener;
import app.chat2.Validators.IdValidator;
import app.chat2.Validators.SourceType;
import app.chat2.Validators.UserValidator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class FriendRequestCenter implements AutoCloseable {
    public final ChatClient owner;
    public final MainThreadExecutor dispatcher;
    public final Object lock = new Object();
    /**
     * Insertion-ordered, so tasks are posted in registration order; each value is the sequence
     * number assigned when that listener was first added.
     */
    public final LinkedHashMap<FriendRequestListener, Long> listeners = new LinkedHashMap<>();
    /**
     * Set to false only by reset(); while it is false, addListener and ensureOpen throw CANCELLED
     * and notifyListeners does nothing.
     */
    public boolean open = true;
    /**
     * Holds the last number given to a listener, so the first listener gets 1.
     */
    public long sequence;

    public FriendRequestCenter(ChatClient owner, MainThreadExecutor callbackDispatcher) {
        this.owner = Objects.requireNonNull(owner, "owner");
        this.dispatcher = Objects.requireNonNull(callbackDispatcher, "callbackDispatcher");
    }

    public void addListener(FriendRequestListener listener) throws ProtocolException {
        Objects.requireNonNull(listener, "listener");
        synchronized (lock) {
            if (!open) {
                throw new ProtocolException(ErrorCode.CANCELLED, "Friend request center is closed");
            }
            // Adding a listener again keeps its original sequence number.
            if (!listeners.containsKey(listener)) {
                sequence += 1L;
                listeners.put(listener, sequence);
            }
        }
    }

    public void notifyListeners(int event, SocialNotice notice) {
        final ArrayList<Map.Entry<FriendRequestListener, Long>> snapshot;
        synchronized (lock) {
            if (!open) {
                return;
            }
            // Copying the entries means lock is not held while tasks are posted, so listeners can
            // be added or the center reset during dispatch.
            snapshot = new ArrayList<>(listeners.entrySet());
        }
        for (final Map.Entry<FriendRequestListener, Long> entry : snapshot) {
            dispatcher.runOnMainThread(new DispatchTask(
                    this, entry, notice, event));
        }
    }

    @Override
    public void close() {
        final ChatClient client = owner;
        final ArrayList<CancellableRequest> calls = new ArrayList<>();
        synchronized (client.lock) {
            final List<GroupMemberRecord> operations =
                    (List<GroupMemberRecord>) client.operationsByOwner.remove(this);
            // A missing entry means the client holds no operations for this center, and close then
            // returns without calling reset().
            if (operations == null) {
                return;
            }
            for (final GroupMemberRecord operation : operations) {
                // Each operation is marked dirty and loses its pending call, which is collected
                // for cancelling; it is also unpinned from the active accumulator, if one exists.
                operation.dirty = true;
                final CancellableRequest call = operation.pendingState;
                if (call != null) {
                    calls.add(call);
                    operation.pendingState = null;
                }
                final ChangeAccumulator connection = client.activeAccumulator;
                if (connection != null) {
                    connection.pinChanges.remove(operation);
                }
            }
        }
        // Calls are cancelled outside the client's lock.
        ChatClient.cancelCalls(calls);
        reset();
    }

    public void postResult(
            ResultCallback3 caller,
            Object actual,
            ProtocolException failure) {
        // The callback is not run on the calling thread; the result or failure is handed to the
        // main-thread dispatcher.
        dispatcher.runOnMainThread(new app.tasks.DispatchTask(this,
                failure, caller, actual, 3));
    }

    public void respondToNotice(String noticeId, int decision, ResultCallback3 callback) throws ProtocolException {
        try {
            // Any validation failure is replaced by a fixed message, and the validator's own text
            // is dropped.
            try {
                IdValidator.validate(noticeId, "noticeId");
            } catch (ProtocolException error) {
                throw invalidArgument("noticeId is invalid");
            }
            ensureOpen();
            ArgChecks.checkNotNull(
                    decision,
                    "action");
            String action;
            // Decision 1 becomes accept and 2 becomes reject after lowercasing; any other value
            // throws a NullPointerException through throw null.
            switch (decision) {
                case 1 -> {
                    action = "ACCEPT";
                }
                case 2 -> {
                    action = "REJECT";
                }
                default -> throw null;
            }
            final String value = action.toLowerCase(Locale.ROOT);
            owner.submitFriendOperation(this, 5, noticeId, value, null, null, callback);
        } catch (Throwable error) {
            // Everything thrown here, including that NullPointerException, is rethrown unchanged.
            throw throwUnchecked(error);
        }
    }

    public void sendRequest(
            String username,
            ResultCallback3 callback) throws ProtocolException {
        // Arguments are checked before ensureOpen, so bad input is reported as INVALID_ARGUMENT
        // even when the center is closed.
        checkUsername(username);
        ensureOpen();
        owner.submitFriendOperation(this, 1, username, null, null, null, callback);
    }

    public void sendRequestWithMessage(
            String username,
            String requestId,
            String message,
            int source,
            ChatSdkDispatcher callback) throws ProtocolException {
        UserValidator.check(username);
        // requestId must be 1 to 64 characters drawn from ASCII letters, digits and the characters
        // . _ : -; e.g. req:42-a passes and req#1 fails.
        if (requestId == null
                || requestId.isEmpty()
                || requestId.length() > 64) {
            throw invalidArgument("requestId is invalid");
        }
        for (int index = 0; index < requestId.length(); index++) {
            char value = requestId.charAt(index);
            boolean allowed = value >= 'A' && value <= 'Z'
                    || value >= 'a' && value <= 'z'
                    || value >= '0' && value <= '9'
                    || value == '.'
                    || value == '_'
                    || value == ':'
                    || value == '-';
            if (!allowed) {
                throw invalidArgument("requestId is invalid");
            }
        }
        Objects.requireNonNull(message, "message");
        // The limit counts code points, so an emoji stored as two chars counts once; control
        // characters other than line feed are rejected, and so is DEL.
        if (message.codePointCount(0, message.length()) > 255
                || hasControlChars(message, true)) {
            throw invalidArgument("message is invalid");
        }
        ensureOpen();
        ArgChecks.checkNotNull(source, "source");
        // The source name is sent lowercased.
        String sourceName = SourceType.nameOf(source)
                .toLowerCase(Locale.ROOT);
        owner.submitFriendOperation(
                this,
                4,
                username,
                requestId,
                message,
                sourceName,
                callback);
    }

    public void ensureOpen() throws ProtocolException {
        synchronized (lock) {
            if (!open) {
                throw new ProtocolException(ErrorCode.CANCELLED, "Friend request center is closed");
            }
        }
    }

    /**
     * Marks the center closed and removes all listeners, so later addListener and ensureOpen calls
     * throw CANCELLED.
     */
    public void reset() {
        synchronized (lock) {
            open = false;
            listeners.clear();
        }
    }

    /**
     * Rejects empty names, names longer than 64 chars, names that trim() would change (e.g. "
     * bob"), and any control character including line feed; a null name throws
     * NullPointerException.
     */
    public static void checkUsername(String username) throws ProtocolException {
        if (username.isEmpty()
                || username.length() > 64
                || !username.equals(username.trim())
                || hasControlChars(username, false)) {
            throw throwUnchecked(invalidArgument("username is invalid"));
        }
    }

    public static boolean hasControlChars(String value, boolean allowLineBreak) {
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            // The range below 0x20 includes tab and carriage return, which stay rejected even when
            // line breaks are allowed.
            if (character < 0x20 && (!allowLineBreak || character != '\n')
                    || character == 0x7f) {
                return true;
            }
        }
        return false;
    }

    public static ProtocolException invalidArgument(String message) {
        return new ProtocolException(
                ErrorCode.INVALID_ARGUMENT,
                message);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
        // The RuntimeException return type lets callers write throw throwUnchecked(...), although
        // the method never returns normally.
        throw (T) thrown;
    }
}

/*
 * Runs one cancellable search over a conversation's messages and delivers at most one result per
 * request on the main thread. lock guards generation, pendingListener and open. search bumps
 * generation, records the listener and then passes the request to ChatClient. deliverPage and
 * deliverError carry the generation they were started with, and they are dropped if search,
 * invalidate, close or abort has bumped it since. Calls into owner happen only after the lock is
 * released.
 */
package app.chat2;

import app.auth.DispatchTask;
import app.compat.CompatHelper;
import app.dispatch.TaskDispatcher;
import java.util.Objects;

public final class MessageSearchSession implements AutoCloseable {
    public final ChatClient owner;
    public final MainThreadExecutor callbackDispatcher;
    public final String conversationId;
    public final Object lock = new Object();
    public long generation;
    public RecallEvent pendingListener;
    public boolean open = true;

    public MessageSearchSession(ChatClient owner, MainThreadExecutor callbackDispatcher, String conversationId) {
        this.owner = Objects.requireNonNull(owner, "owner");
        this.callbackDispatcher = Objects.requireNonNull(callbackDispatcher, "callbackDispatcher");
        this.conversationId = Objects.requireNonNull(conversationId, "conversationId");
    }

    /**
     * Drops any pending listener without calling it and bumps generation so that results still in
     * flight are ignored. A closed session does nothing.
     */
    public void invalidate() {
        synchronized (lock) {
            if (!open) {
                return;
            }
            generation += 1L;
            pendingListener = null;
        }
        owner.cancelMessageSearch(this);
    }

    public void deliverError(long expectedGeneration, ProtocolException error) {
        RecallEvent listener;
        synchronized (lock) {
            // The listener is taken and cleared under the lock, so a generation gets at most one
            // callback even if both a page and an error arrive.
            if (!open || generation != expectedGeneration || pendingListener == null) {
                return;
            }
            listener = pendingListener;
            pendingListener = null;
        }
        callbackDispatcher.runOnMainThread(new DispatchTask(this, expectedGeneration, listener, error, 3));
    }

    public void deliverPage(long expectedGeneration, ConversationPage2 page) {
        RecallEvent listener;
        synchronized (lock) {
            if (!open || generation != expectedGeneration || pendingListener == null) {
                return;
            }
            listener = pendingListener;
            pendingListener = null;
        }
        callbackDispatcher.runOnMainThread(new DispatchTask(this, expectedGeneration, listener, page, 4));
    }

    @Override
    public void close() {
        synchronized (lock) {
            if (!open) {
                return;
            }
            // open guards the owner.closeMessageSearch call, so repeated close calls reach the
            // owner only once.
            open = false;
            generation += 1L;
            pendingListener = null;
        }
        owner.closeMessageSearch(this);
    }

    public void search(String query, String cursor, RecallEvent listener) throws ProtocolException {
        int codePointCount;
        query = query.trim();
        codePointCount = query.codePointCount(0, query.length());
        // Length is counted in code points after trimming, so a query of two emoji (four UTF-16
        // chars) passes. Any ISO control character rejects the query.
        if (codePointCount < 2 || codePointCount > 80 || !query.codePoints().noneMatch(Character::isISOControl)) {
            throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Message search query must contain 2 to 80 characters");
        }
        if (cursor != null) {
            try {
                CompatHelper.validateDecimalDigits(cursor, "before_mid");
            } catch (ProtocolException exception) {
                throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Message search cursor is invalid", exception, 0);
            }
        }
        long requestGeneration;
        synchronized (lock) {
            if (!open) {
                throw new ProtocolException(ErrorCode.CANCELLED, "Message search session is closed");
            }
            // A new request supersedes the previous one, whose listener is replaced without being
            // called.
            requestGeneration = generation + 1L;
            generation = requestGeneration;
            pendingListener = listener;
        }
        owner.searchMessages(this, requestGeneration, query, cursor);
    }

    /**
     * Closes the session like close, but hands error to the pending listener, if there is one, and
     * does not call the owner.
     */
    public void abort(ProtocolException error) {
        RecallEvent listener;
        synchronized (lock) {
            if (!open) {
                return;
            }
            open = false;
            generation += 1L;
            listener = pendingListener;
            pendingListener = null;
        }
        if (listener != null) {
            callbackDispatcher.runOnMainThread(new TaskDispatcher(listener, 22, error));
        }
    }
}

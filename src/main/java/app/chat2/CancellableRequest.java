/*
 * Tracks one cancellable network operation and lets it finish at most once: a single atomic flag
 * marks both cancellation and completion, and whichever of finishing or cancelling sets it first
 * wins while the rest become no-ops. A worker binds its HttpURLConnection before use and releases
 * it afterwards, and cancel() disconnects whatever is bound and cancels the Future. Kind 1
 * requests hold a ResultCallback3 and finish through complete or completeWithError. Kind 0
 * requests hold a CursorRef into ChatClient, finish through onUploaded or reportError, and report
 * progress through applyRetry.
 */
package app.chat2;

import java.net.HttpURLConnection;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.auth.ClientTask;
import app.compat.CompatHelper;
import app.chat2.OutgoingMessage;

public final class CancellableRequest implements Cancellable {
    public final int kind;
    public final Object listener;
    /**
     * Set by whoever submits the work; while it is null, cancel only disconnects the connection.
     */
    public volatile Future future;
    public final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Holds at most one bound connection; binders and cancel() race on it through set,
     * compareAndSet and getAndSet.
     */
    public final AtomicReference connection = new AtomicReference();

    public CancellableRequest(ResultCallback3 callback) {
        this.kind = 1;
        this.listener = callback;
    }

    public CancellableRequest(CursorRef callback) {
        this.kind = 0;
        this.listener = callback;
    }

    /**
     * Static twin of bindConnection. The connection is published before the flag is read, so
     * either cancel() finds it and disconnects it, or this method sees the flag, disconnects it
     * itself and returns false so the caller stops.
     */
    public static boolean attachConnection(CancellableRequest request, HttpURLConnection target) {
        AtomicReference connection = request.connection;
        connection.set(target);
        if (request.cancelled.get()) {
            target.disconnect();
            // Clears the slot only while it still holds target, so a newer connection is left
            // alone.
            while (!connection.compareAndSet(target, null)) {
                if (connection.get() != target) break;
            }
            return false;
        }
        return true;
    }

    /**
     * Needs a kind 1 request because the listener is cast to ResultCallback3; after cancel or an
     * earlier result the flag is already set and this result is dropped.
     */
    public static void complete(CancellableRequest request, Object result) {
        if (request.cancelled.compareAndSet(false, true)) {
            ((ResultCallback3) request.listener).onResult(result);
        }
    }

    public static void completeWithError(CancellableRequest request, ProtocolException error) {
        if (request.cancelled.compareAndSet(false, true)) {
            ((ResultCallback3) request.listener).onFailure(error);
        }
    }

    /**
     * A no-op if cancel() already took the connection or another connection replaced it.
     */
    public static void detachConnection(CancellableRequest request, HttpURLConnection target) {
        AtomicReference connection = request.connection;
        while (!connection.compareAndSet(target, null)) {
            if (connection.get() != target) return;
        }
    }

    /**
     * Instance form of attachConnection, with the same ordering and the same return rule.
     */
    public boolean bindConnection(HttpURLConnection target) {
        connection.set(target);
        if (cancelled.get()) {
            target.disconnect();
            while (!connection.compareAndSet(target, null)) {
                if (connection.get() != target) break;
            }
            return false;
        }
        return true;
    }

    public void releaseConnection(HttpURLConnection target) {
        while (!connection.compareAndSet(target, null)) {
            if (connection.get() != target) return;
        }
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * Needs a kind 0 request because of the CursorRef cast; it fails the task once, through
     * ChatClient, with the version captured when the request was made.
     */
    public void reportError(ProtocolException error) {
        if (cancelled.compareAndSet(false, true)) {
            CursorRef callback = (CursorRef) listener;
            callback.store.failTask(
                    callback.cursor, callback.version, error);
        }
    }

    /**
     * Setting the flag first makes the upload result final, so a later cancel() or error does
     * nothing; the task version is checked under stateLock so that a superseded task is ignored.
     */
    public void onUploaded(MediaAttachment media) {
        if (!cancelled.compareAndSet(false, true)) return;
        CursorRef callback = (CursorRef) listener;
        ChatClient client = callback.store;
        SessionTask task = callback.cursor;
        long version = callback.version;
        // With an existing message only the task's own message copy gets the media; otherwise the
        // stored outgoing timeline entry is rewritten as well.
        if (task.existingMessage != null) {
            try {
                synchronized (client.stateLock) {
                    if (!client.isTaskCurrent(task, version)) return;
                    task.owner = task.owner.withMedia(media);
                    task.handle = null;
                }
            } catch (ProtocolException error) {
                client.failTask(task, version, error);
                return;
            }
            // Continued outside the lock, once the media is in place.
            client.continueTask(task, task.listener);
        } else {
            OutgoingMessage updated;
            ConversationSnapshot3 conversation;
            String accountId;
            try {
                synchronized (client.stateLock) {
                    if (!client.isTaskCurrent(task, version)) return;
                    ConversationSnapshot3 current = client.store.getTimeline(task.owner.conversationId);
                    OutgoingMessage existing = current == null
                            ? null : current.findOutgoing(task.owner.clientMessageId);
                    // The thrown error lands in the catch below and becomes a task failure.
                    if (existing == null) {
                        throw CompatHelper.protocolError("Uploaded outgoing message disappeared");
                    }
                    OutgoingMessage3 message = existing.message.withMedia(media);
                    // Upload finished: the message is stored with full progress.
                    updated = new OutgoingMessage(message, existing.createdAt, existing.status, 100, null);
                    conversation = client.store.replaceOutgoingMessage(updated);
                    task.owner = message;
                    task.handle = null;
                    accountId = client.userId;
                }
            } catch (ProtocolException error) {
                client.failTask(task, version, error);
                return;
            }
            // Event dispatch, publishing and continuing all run after the lock is released and use
            // values captured inside it.
            client.events.dispatchTimeline(client.sessionEpoch, client.conversationKey, accountId, conversation);
            client.publishMessageUpdate(task, conversation, updated);
            client.continueTask(task, task.listener);
        }
    }

    /**
     * Passes retry to withUploadProgress as the upload progress. Unlike the finishing methods it
     * never sets the flag, so it can run many times until the request completes or is cancelled.
     */
    public void applyRetry(int retry) {
        if (cancelled.get()) return;
        CursorRef callback = (CursorRef) listener;
        ChatClient client = callback.store;
        SessionTask task = callback.cursor;
        long version = callback.version;
        if (task.existingMessage != null) {
            // On the existing-message path the value goes to a ClientTask run on the main thread
            // and the store is not touched.
            client.mainThread.runOnMainThread(new ClientTask(client, task, retry, 3));
            return;
        }
        try {
            OutgoingMessage updated;
            ConversationSnapshot3 conversation;
            synchronized (client.stateLock) {
                if (!client.isTaskCurrent(task, version)) return;
                ConversationSnapshot3 current = client.store.getTimeline(task.owner.conversationId);
                OutgoingMessage existing = current == null
                        ? null : current.findOutgoing(task.owner.clientMessageId);
                if (existing == null) return;
                updated = existing.withUploadProgress(retry);
                // Getting the same instance back means nothing changed, so no store write or
                // update is published.
                if (updated == existing) return;
                conversation = client.store.replaceOutgoingMessage(updated);
            }
            client.publishMessageUpdate(task, conversation, updated);
        } catch (ProtocolException error) {
            client.failTask(task, version, error);
        }
    }

    @Override
    public final void cancel() {
        switch (kind) {
            case 0:
                if (cancelled.compareAndSet(false, true)) {
                    HttpURLConnection activeConnection = (HttpURLConnection) connection.getAndSet(null);
                    if (activeConnection != null) {
                        activeConnection.disconnect();
                    }
                    Future activeFuture = future;
                    if (activeFuture != null) {
                        activeFuture.cancel(true);
                    }
                }
                return;
            default:
                if (cancelled.compareAndSet(false, true)) {
                    HttpURLConnection activeConnection = (HttpURLConnection) connection.getAndSet(null);
                    if (activeConnection != null) {
                        activeConnection.disconnect();
                    }
                    Future activeFuture = future;
                    if (activeFuture != null) {
                        activeFuture.cancel(true);
                    }
                }
        }
    }

    /** Upload progress in percent (the media uploader's name for applyRetry). */
    public void reportProgress(int percent) {
        applyRetry(percent);
    }

    /** The upload finished with media (the media uploader's name for onUploaded). */
    public void complete(MediaAttachment media) {
        onUploaded(media);
    }

    /** The upload failed (the media uploader's name for reportError). */
    public void fail(ProtocolException error) {
        reportError(error);
    }
}

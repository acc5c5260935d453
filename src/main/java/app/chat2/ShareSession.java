/*
 * Sends a fixed list of 1 to 10 share items, plus an optional trailing text item, to one target,
 * one item per call through the owning client. sendText claims the session by setting sending
 * under lock. sendItem sends the item at the given offset with a ProgressCallback. complete and
 * terminate clear the send state and post the outcome to the main-thread dispatcher. close
 * detaches the owner's pending job, cancels it and terminates the session. lock guards open,
 * sending and callback.
 */
package app.chat2;

import app.dispatch.DispatchTask;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class ShareSession implements AutoCloseable {
    public final ChatClient owner;
    public final MainThreadExecutor callbackDispatcher;
    public final long sessionId;
    public final List items;
    public final List recipients;
    public final String cacheScopeKey;
    public final SearchSession resource;
    public final Object lock = new Object();
    public ConversationCallback callback;
    public boolean open = true;
    public boolean sending;

    public ShareSession(
            ChatClient owner, MainThreadExecutor callbackDispatcher,
            long sessionId, ArrayList items,
            ArrayList recipients,
            String cacheScopeKey, SearchSession resource) {
        this.owner = Objects.requireNonNull(owner, "owner");
        this.callbackDispatcher = Objects.requireNonNull(callbackDispatcher, "callbackDispatcher");
        this.sessionId = sessionId;
        // The size range is checked before any element is read. A null list fails here with
        // NullPointerException.
        if (items.isEmpty() || items.size() > 10) {
            throw new IllegalArgumentException("Share requires 1 to 10 items");
        }
        ArrayList snapshot = new ArrayList(items.size());
        // Each element is cast, so a non-ShareContent element throws ClassCastException, and null
        // elements are rejected.
        for (Object value : items) {
            ShareContent content = (ShareContent) value;
            snapshot.add(Objects.requireNonNull(content, "content"));
        }
        this.items = Collections.unmodifiableList(snapshot);
        this.recipients = Helpers.unmodifiableCopy(recipients);
        this.cacheScopeKey = Objects.requireNonNull(cacheScopeKey, "cacheScopeKey");
        this.resource = resource;
    }

    public void sendText(ForwardTarget target, String text, DefaultCallbacks callbacks, ConversationCallback callback) throws ProtocolException {
        String normalizedText = null;
        // Null, empty or whitespace-only text means no text item is sent. Any other text is sent
        // trimmed.
        if (text != null && !text.trim().isEmpty()) {
            normalizedText = text.trim();
        }
        if (normalizedText != null) {
            // The built message is discarded. Any exception thrown here leaves the session
            // unclaimed.
            OutgoingMessage3.createText("share-validation", "share-validation", normalizedText, null);
        }
        ShareContent textItem = normalizedText == null
                ? null
                : new ShareContent(MessageType.TEXT, normalizedText, null, null, null, 0L);
        synchronized (lock) {
            if (!open) {
                throw new ProtocolException(ErrorCode.CANCELLED, "Share session is closed");
            }
            // Only one send may run at a time. A second call fails before it can replace the
            // stored callback.
            if (sending) {
                throw new ProtocolException(
                        ErrorCode.INVALID_ARGUMENT, "Shared content is already being sent");
            }
            sending = true;
            this.callback = callback;
        }
        // Sending starts outside the lock, at offset 0.
        sendItem(target, textItem, callbacks, 0);
    }

    public void sendItem(ForwardTarget target, ShareContent textItem, DefaultCallbacks callbacks, int offset) {
        synchronized (lock) {
            // State is checked again on every step, because close or complete may have run in
            // between. A closed or finished session stops without reporting anything.
            if (!open || !sending) {
                return;
            }
        }
        // With 3 items plus text, totalCount is 4. Offsets 0 to 2 send the items, offset 3 sends
        // the text, and offset 4 completes.
        int totalCount = items.size() + (textItem == null ? 0 : 1);
        if (offset >= totalCount) {
            complete(null);
            return;
        }
        ShareContent item = offset < items.size()
                ? (ShareContent) items.get(offset)
                : textItem;
        try {
            ProgressCallback progress = new ProgressCallback(
                    this, offset, totalCount, callbacks, target, textItem);
            owner.sendShareItem(
                    this, sessionId, target, item, progress);
        } catch (ProtocolException rejected) {
            complete(rejected);
        }
    }

    public void complete(ProtocolException error) {
        ConversationCallback completedCallback;
        synchronized (lock) {
            // Only the first completion takes effect. Later calls, and calls after close, do
            // nothing.
            if (!open || !sending) {
                return;
            }
            sending = false;
            completedCallback = callback;
            callback = null;
        }
        // The callback is posted after the lock is released, so it never runs under the lock.
        if (error == null) {
            callbackDispatcher.runOnMainThread(new DispatchTask3(
                    this,
                    5,
                    completedCallback));
        } else {
            callbackDispatcher.runOnMainThread(new DispatchTask(
                    this,
                    completedCallback,
                    error,
                    17));
        }
    }

    @Override
    public void close() {
        Cancellable pendingTask;
        // Detach this session's pending job from the owner before terminating.
        synchronized (owner.lock) {
            // A session that has no entry in shareJobs returns here without terminating.
            if (!owner.shareJobs.containsKey(this)) {
                return;
            }
            ShareJob job = (ShareJob) owner.shareJobs.remove(this);
            pendingTask = null;
            // Only a live job is unwound: its upload and queue entries are removed and it is
            // marked cancelled. A job that is already completed or cancelled is only removed from
            // the map.
            if (job != null && !job.completed && !job.cancelled) {
                owner.activeUploads.remove(job.upload.key);
                UploadQueue queue = owner.uploadQueue;
                if (queue != null) {
                    queue.jobs.remove(job);
                }
                job.cancelled = true;
                // The task is taken and cleared under owner.lock, but cancelled only after the
                // lock is released.
                pendingTask = job.task;
                job.task = null;
            }
        }
        if (pendingTask != null) {
            pendingTask.cancel();
        }
        terminate(new ProtocolException(
                ErrorCode.CANCELLED, "The share page closed"));
    }

    public void terminate(ProtocolException error) {
        ConversationCallback terminalCallback;
        synchronized (lock) {
            // Only the first call terminates. Later calls return before the resource is closed a
            // second time.
            if (!open) {
                return;
            }
            open = false;
            sending = false;
            terminalCallback = callback;
            callback = null;
        }
        resource.close();
        // The callback is null when no send is in progress, and then nothing is posted.
        if (terminalCallback != null) {
            callbackDispatcher.runOnMainThread(new DispatchTask3(
                    terminalCallback,
                    4,
                    error));
        }
    }
}

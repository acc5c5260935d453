/*
 * Routes the outcome of a home-snapshot call back into its ChatClient, with kind choosing the
 * handler: kind 0 treats payload as a TimestampedItem tied to client.pendingQueue, and any other
 * kind as a RequestState for a ranged fetch. Each handler takes client.lock and drops the result
 * if the client has moved on. It then updates the shared client fields and only afterwards
 * publishes, dispatches and notifies, so listener code runs without the lock. A timeout only
 * records a latency-derived offset, which a later success passes to applyOffset and mergeSnapshot.
 */
package app.chat2;

import java.util.ArrayList;
import app.auth.User;
import app.session.SessionTask;

public final class ChatRequestCallback implements CallCallback {
    /**
     * Only this value selects the TimestampedItem handlers; every other kind casts payload to
     * RequestState, so a payload of the wrong type for its kind fails with ClassCastException.
     */
    private static final int KIND_REFRESH = 0;

    public final int kind;
    public final ChatClient client;
    public final Object payload;

    public ChatRequestCallback(ChatClient client, Object payload, int kind) {
        this.kind = kind;
        this.client = client;
        this.payload = payload;
    }

    @Override
    public final void onSuccess(HomeSnapshot snapshot) {
        switch (kind) {
            case KIND_REFRESH -> handleSuccess(snapshot);
            default -> handleSnapshot((RequestState) payload, snapshot);
        }
    }

    @Override
    public final void onError(ProtocolException error) {
        switch (kind) {
            case KIND_REFRESH -> handleSyncError(error);
            default -> handleRequestError((RequestState) payload);
        }
    }

    @Override
    public final void onTimeout(long latencyMillis) {
        switch (kind) {
            case KIND_REFRESH -> updateOffset(latencyMillis);
            default -> updateTimeoutOffset((RequestState) payload, latencyMillis);
        }
    }

    private void handleSuccess(HomeSnapshot snapshot) {
        TimestampedItem item = (TimestampedItem) payload;
        String loadId;
        boolean changed;
        String summaryToFetch;
        ArrayList deliveries;
        ArrayList queued;
        synchronized (client.lock) {
            // A reply counts only if its timestamp still equals requestTimestamp, client.state is
            // 6 and callers are still waiting; the queue is empty once a success or error here has
            // already cleared it.
            if (client.requestTimestamp != item.timestamp || client.state != 6
                    || client.pendingQueue.isEmpty()) {
                return;
            }
            SessionTask active = client.activeSession;
            // The reply is also dropped when the active session changed while the request ran: its
            // argument must equal the one captured in item.session.
            if (active == null
                    || !((String) active.argument).equals((String) ((SessionTask) item.session).argument)) {
                return;
            }
            loadId = ((User) client.activeSession.target).userId;
            // item.offset, written by updateOffset from an earlier timeout callback for this same
            // request, is passed to both applyOffset and mergeSnapshot.
            client.applyOffset(item.offset);
            ForwardResult merged = client.mergeSnapshot(snapshot, item.offset);
            snapshot = merged.state;
            changed = merged.changed;
            client.unreadTracker.applySnapshot(snapshot);
            summaryToFetch = client.summaryFor(snapshot);
            client.lastError = null;
            client.refreshAttempts = 0;
            // Copying and then clearing under the lock hands the waiting callers to exactly this
            // reply; deliverQueued answers them after the lock is released.
            queued = new ArrayList<>(client.pendingQueue);
            client.pendingQueue.clear();
            // forceRefresh is read and reset together, so only one reply consumes a forced
            // request.
            boolean forced = client.forceRefresh;
            client.forceRefresh = false;
            UnreadCounts unread = new UnreadCounts(snapshot.unreadMessages, snapshot.unreadNotices);
            deliveries = client.collectUnreadEvents(unread, forced);
        }
        client.publishSnapshot(item.timestamp, loadId, snapshot);
        client.dispatchEvents(deliveries);
        client.notifyStateChanged();
        client.deliverQueued(item.timestamp, queued, null);
        if (changed) {
            client.flushUnread();
        }
        // A summary id from summaryFor triggers a follow-up fetch whose result goes to
        // NoOpListener.
        if (summaryToFetch != null) {
            client.enqueueFetch(summaryToFetch, NoOpListener.INSTANCE);
        }
        // The notifier is flushed last, after every event and queued caller above has been handed
        // over.
        client.notifier.flush();
    }

    private void handleSnapshot(RequestState request, HomeSnapshot snapshot) {
        String loadId;
        boolean changed;
        String summaryToFetch;
        ArrayList deliveries;
        RequestState retry;
        synchronized (client.lock) {
            // isCurrentRequest compares start, end and limit together, so a reply to an older
            // range request is ignored.
            if (!client.isCurrentRequest(request.start, request.end, request.limit)
                    || client.state != 6) {
                return;
            }
            SessionTask active = client.activeSession;
            if (active == null
                    || !((String) active.argument).equals((String) request.callback.argument)) {
                return;
            }
            loadId = ((User) client.activeSession.target).userId;
            // request.attempts is the field updateTimeoutOffset fills with a resolved offset, and
            // it is used here as the offset argument.
            client.applyOffset(request.attempts);
            ForwardResult merged = client.mergeSnapshot(snapshot, request.attempts);
            snapshot = merged.state;
            changed = merged.changed;
            client.unreadTracker.applySnapshot(snapshot);
            summaryToFetch = client.summaryFor(snapshot);
            client.lastError = null;
            UnreadCounts unread = new UnreadCounts(
                    snapshot.unreadMessages, snapshot.unreadNotices);
            deliveries = client.collectUnreadEvents(unread, false);
            // fetchInFlight is cleared and any deferred request for this range is taken under the
            // lock; retryRequest starts it only after the lock is released.
            client.fetchInFlight = false;
            retry = client.deferredQueue.isEmpty()
                    ? null
                    : client.drainDeferred(request.start, request.end);
        }
        client.publishSnapshot(request.start, loadId, snapshot);
        client.dispatchEvents(deliveries);
        client.notifyStateChanged();
        if (retry != null) {
            client.retryRequest(retry);
        }
        if (changed) {
            client.flushUnread();
        }
        if (summaryToFetch != null) {
            client.enqueueFetch(summaryToFetch, NoOpListener.INSTANCE);
        }
        client.notifier.flush();
    }

    private void handleSyncError(ProtocolException error) {
        long requestedTimestamp = ((TimestampedItem) payload).timestamp;
        ArrayList queued = null;
        ChangeAccumulator refresh = null;
        synchronized (client.lock) {
            if (client.requestTimestamp != requestedTimestamp
                    || client.state != 6 || client.pendingQueue.isEmpty()) {
                return;
            }
            // An expired or invalid token gets one refresh per sync: refreshAttempts goes from 0
            // to 1, pendingQueue is left untouched, and the accumulator from prepareRefresh is
            // dispatched after the lock.
            boolean authError = error.code == ErrorCode.TOKEN_EXPIRED
                    || error.code == ErrorCode.TOKEN_INVALID;
            if (authError && client.refreshAttempts == 0
                    && client.activeSession != null) {
                client.refreshAttempts = 1;
                refresh = client.prepareRefresh(requestedTimestamp,
                        ((User) client.activeSession.target).userId,
                        true, false, null, null, null, null);
            } else if (authError && client.refreshAttempts != 0
                    && client.activeAccumulator != null) {
                // A further auth error while a refresh accumulator is active is ignored and leaves
                // pendingQueue as it is.
                return;
            } else {
                // Any other error resets the counter, records lastError and fails every queued
                // caller with this error through deliverQueued.
                client.refreshAttempts = 0;
                queued = new ArrayList<>(client.pendingQueue);
                client.pendingQueue.clear();
                client.lastError = error;
            }
        }
        if (refresh != null) {
            client.dispatchChanges(refresh);
        } else if (queued != null) {
            client.notifyStateChanged();
            client.deliverQueued(requestedTimestamp, queued, error);
        }
    }

    private void updateOffset(long latencyMillis) {
        synchronized (client.lock) {
            TimestampedItem item = (TimestampedItem) payload;
            // The offset is kept only while this item is still the current sync and client.state
            // is 6; handleSuccess reads it later.
            if (client.requestTimestamp == item.timestamp
                    && client.state == 6) {
                item.offset = client.resolveOffset(latencyMillis);
            }
        }
    }

    private void handleRequestError(RequestState request) {
        RequestState retry = null;
        synchronized (client.lock) {
            // Only the current range request clears fetchInFlight; errors for superseded requests
            // change nothing.
            if (client.isCurrentRequest(request.start, request.end, request.limit)) {
                client.fetchInFlight = false;
                retry = client.deferredQueue.isEmpty()
                        ? null
                        : client.drainDeferred(request.start, request.end);
            }
        }
        if (retry != null) {
            client.retryRequest(retry);
        }
    }

    private void updateTimeoutOffset(RequestState request, long latencyMillis) {
        synchronized (client.lock) {
            if (client.isCurrentRequest(request.start, request.end, request.limit)) {
                // Stored in request.attempts, which handleSnapshot later passes as the offset.
                request.attempts =
                        client.resolveOffset(latencyMillis);
            }
        }
    }
}

/*
 * Tracks one outgoing send request: its ids, the listener and response callback, a replaceable
 * config, the cancellable in-flight request, and flags for cancelled, done and closed, along with
 * an attempt count and send time. The static helpers read or clear the in-flight request and set
 * the cancelled flag without adding any locking.
 */
package app.chat2;

import app.session.SessionTask;
import app.ui.RemoveTaskCallback;

public final class PendingSend {

    public final long requestId;

    /** The send's id as its results are published (the request id). */
    public final long localId;

    public final DeviceInfo listener;

    public final RemoveTaskCallback response;

    public SessionTask config;

    public CancellableRequest pendingSession;

    public boolean cancelled;

    public boolean done;

    public boolean closed;

    public int attempts;

    public long sentAt;

    public PendingSend(final long requestId, final SessionTask config,
            final DeviceInfo proxyListener, final RemoveTaskCallback response) {
        this.requestId = requestId;
        this.localId = requestId;
        this.config = config;
        this.listener = proxyListener;
        this.response = response;
    }

    /**
     * Returns the in-flight request as a plain Cancellable, or null.
     */
    public static Cancellable getPendingSession(final PendingSend pendingSend) {
        return pendingSend.pendingSession;
    }

    public static void clearPendingSession(final PendingSend pendingSend) {
        pendingSend.pendingSession = null;
    }

    public static void markCancelled(final PendingSend pendingSend) {
        pendingSend.cancelled = true;
    }
}

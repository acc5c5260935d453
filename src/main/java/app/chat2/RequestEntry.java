package app.chat2;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import app.session.SessionTask;

public final class RequestEntry {
    public final long key;
    public final String conversationId;
    public final SessionTask request;
    public final String cursor;
    public final ArrayList waiters = new ArrayList();
    public final AtomicBoolean cancelled = new AtomicBoolean();
    public r0.q_2 state;
    public boolean forceRefresh;
    public Cancellable activeCall;
    public CancellableRequest connection;

    public RequestEntry(long localKey, String conversationId, SessionTask request, String remoteKey, r0.q_2 state, ConversationLoadTask task) {
        this.key = localKey;
        this.conversationId = conversationId;
        this.request = request;
        this.cursor = remoteKey;
        this.state = state;
        this.waiters.add(task);
    }

    /**
     * Runs only once. It cancels the active call and connection, then drops all waiters.
     */
    public static void cancelAll(RequestEntry entry) {
        if (entry.cancelled.compareAndSet(false, true)) {
            Cancellable call = entry.activeCall;
            if (call != null) {
                call.cancel();
            }
            CancellableRequest activeConnection = entry.connection;
            if (activeConnection != null) {
                activeConnection.cancel();
            }
            entry.waiters.clear();
        }
    }

    /**
     * With forceRefresh and i() true for both, reuse needs the requested c to be no greater than
     * the entry's, by length then value. For example, "9" against "10" reuses.
     */
    public static boolean canReuse(RequestEntry entry, r0.q_2 requested) {
        boolean reusable;
        String requestedConversationId = (String) requested.c;
        if (entry.state.i() && requested.i()) {
            if (!entry.forceRefresh) {
                return true;
            }
            Objects.requireNonNull(requestedConversationId);
            String entryConversationId = (String) entry.state.c;
            Objects.requireNonNull(entryConversationId);
            int lengthComparison = Integer.compare(requestedConversationId.length(), entryConversationId.length());
            reusable = (lengthComparison == 0
                    ? requestedConversationId.compareTo(entryConversationId)
                    : lengthComparison) <= 0;
        } else if (!entry.forceRefresh) {
            r0.q_2 state = entry.state;
            int requestedVersion = requested.b;
            reusable = state.b == requestedVersion && Objects.equals((String) state.c, requestedConversationId) && Objects.equals((Long) state.d, (Long) requested.d) && Objects.equals((Boolean) state.e, (Boolean) requested.e);
        } else {
            reusable = false;
        }
        return reusable;
    }
}

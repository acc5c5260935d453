package app.chat2;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import app.session.SessionTask;

/**
 * One queued conversation-state request (ConversationStore mode 1): the generation, server and
 * auth session it was made under, the conversation (also read as cursor), the setting it sends
 * and the callbacks waiting for its reply (also read as waiters). timer is the delay before it
 * starts, activeCall and connection the request in flight.
 */
public final class RequestEntry {
    public final long epoch;
    public final String ownerServer;
    public final SessionTask authInfo;
    public final String conversationId;
    public final String cursor;
    public final ArrayList callbacks = new ArrayList();
    public final ArrayList waiters = callbacks;
    public final AtomicBoolean cancelled = new AtomicBoolean();
    public app.settings.ConversationSettingUpdate state;
    public boolean forceRefresh;
    public Cancellable timer;
    public Cancellable activeCall;
    public CancellableRequest connection;

    public RequestEntry(long epoch, String ownerServer, SessionTask authInfo, String conversationId,
            app.settings.ConversationSettingUpdate state, ConversationLoadTask task) {
        this.epoch = epoch;
        this.ownerServer = ownerServer;
        this.authInfo = authInfo;
        this.conversationId = conversationId;
        this.cursor = conversationId;
        this.state = state;
        this.callbacks.add(task);
    }

    /**
     * Runs only once. It cancels the delay timer, the active call and connection, then drops all
     * callbacks.
     */
    public static void cancel(RequestEntry entry) {
        if (entry.cancelled.compareAndSet(false, true)) {
            Cancellable pendingTimer = entry.timer;
            if (pendingTimer != null) {
                pendingTimer.cancel();
            }
            Cancellable call = entry.activeCall;
            if (call != null) {
                call.cancel();
            }
            CancellableRequest activeConnection = entry.connection;
            if (activeConnection != null) {
                activeConnection.cancel();
            }
            entry.callbacks.clear();
        }
    }

    /**
     * With forceRefresh and i() true for both, reuse needs the requested c to be no greater than
     * the entry's, by length then value. For example, "9" against "10" reuses.
     */
    public static boolean canReuse(RequestEntry entry, app.settings.ConversationSettingUpdate requested) {
        boolean reusable;
        String requestedConversationId = (String) requested.readSeq;
        if (entry.state.hasValue() && requested.hasValue()) {
            if (!entry.forceRefresh) {
                return true;
            }
            Objects.requireNonNull(requestedConversationId);
            String entryConversationId = (String) entry.state.readSeq;
            Objects.requireNonNull(entryConversationId);
            int lengthComparison = Integer.compare(requestedConversationId.length(), entryConversationId.length());
            reusable = (lengthComparison == 0
                    ? requestedConversationId.compareTo(entryConversationId)
                    : lengthComparison) <= 0;
        } else if (!entry.forceRefresh) {
            app.settings.ConversationSettingUpdate state = entry.state;
            int requestedVersion = requested.action;
            reusable = state.action == requestedVersion && Objects.equals((String) state.readSeq, requestedConversationId) && Objects.equals((Long) state.announcementUpdatedAt, (Long) requested.announcementUpdatedAt) && Objects.equals((Boolean) state.value, (Boolean) requested.value);
        } else {
            reusable = false;
        }
        return reusable;
    }
}

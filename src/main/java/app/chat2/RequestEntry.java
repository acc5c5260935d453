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
    public app.settings.ConversationSettingUpdate state;
    public boolean forceRefresh;
    public Cancellable activeCall;
    public CancellableRequest connection;

    public RequestEntry(long localKey, String conversationId, SessionTask request, String remoteKey, app.settings.ConversationSettingUpdate state, ConversationLoadTask task) {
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

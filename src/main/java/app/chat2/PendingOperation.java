package app.chat2;

import app.session.SessionTask;
import app.settings.ConversationSettingUpdate;

/**
 * Immutable queued setting update. The retry count is fixed at construction, so a retry with a new
 * count needs a new instance.
 */
public final class PendingOperation {
    public final long id;
    public final String label;
    public final ConversationSettingUpdate payload;
    public final ErrorCallback callback;
    public final SessionTask state;
    public final int retries;

    public PendingOperation(
            long id,
            SessionTask state,
            String label,
            ConversationSettingUpdate payload,
            ErrorCallback callback,
            int retries
    ) {
        this.id = id;
        this.state = state;
        this.label = label;
        this.payload = payload;
        this.callback = callback;
        this.retries = retries;
    }
}

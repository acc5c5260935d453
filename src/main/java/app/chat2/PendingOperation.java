/*
 * Immutable record of one queued conversation setting update. It holds a generation number, the
 * session task, the target conversation id, the update, the error callback to notify and the
 * attempt count.
 */
package app.chat2;

import app.session.SessionTask;
import app.settings.ConversationSettingUpdate;

public final class PendingOperation {
    public final long generation;
    public final String conversationId;
    public final ConversationSettingUpdate settingUpdate;
    public final ErrorCallback callback;
    public final SessionTask session;
    public final int attempt;

    public PendingOperation(
            long generation,
            SessionTask session,
            String conversationId,
            ConversationSettingUpdate settingUpdate,
            ErrorCallback callback,
            int attempt
    ) {
        this.generation = generation;
        this.session = session;
        this.conversationId = conversationId;
        this.settingUpdate = settingUpdate;
        this.callback = callback;
        this.attempt = attempt;
    }
}

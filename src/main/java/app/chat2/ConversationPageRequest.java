package app.chat2;

import app.session.SessionTask;

import java.util.ArrayList;
import java.util.Set;

/**
 * One load of the next conversation page into the home snapshot: the cursor it was read from
 * (stateId, the snapshot's next cursor then), the conversations removed locally meanwhile
 * (options), the server URL its snapshot is saved under (scope) and the pages waiting for it.
 */
public final class ConversationPageRequest {
    public final String stateId;
    public final Set<String> options;
    public final String scope;
    public final SessionTask session;
    public final ArrayList<ConversationPage> waiters = new ArrayList<>();
    /** Sequence of the current attempt. */
    public long sequence;
    public Cancellable pending;

    public ConversationPageRequest(String stateId, Set<String> options, String scope, SessionTask session) {
        this.stateId = stateId;
        this.options = options;
        this.scope = scope;
        this.session = session;
    }
}

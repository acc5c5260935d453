package app.chat2;

import app.ui.ComposerRef;

/**
 * One pending delivery of a chat state: the listener, the token it registered with and the state
 * taken under the session lock. ConversationSession.notifyListeners collects these under the lock
 * and posts them after releasing it.
 */
public final class NotifyTask {
    public final ComposerRef listener;
    public final long token;
    public final SearchSnapshot state;

    public NotifyTask(ComposerRef listener, long token, SearchSnapshot state) {
        this.listener = listener;
        this.token = token;
        this.state = state;
    }
}

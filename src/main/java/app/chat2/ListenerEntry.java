/*
 * One listener with its registration sequence and a page state, copied under ConversationPage's
 * lock for dispatch after it is released.
 */
package app.chat2;

import app.ui.StateRenderer;

public final class ListenerEntry {
    public final StateRenderer listener;
    public final long sequence;
    public final ShareState state;

    public ListenerEntry(StateRenderer listener, long sequence, ShareState state) {
        this.listener = listener;
        this.sequence = sequence;
        this.state = state;
    }
}

package app.chat2;

/**
 * One subscriber of a pending timeline-cache read (ConversationStore mode 0). The flags change only
 * under the store's lock: cancelled once its subscriber gave up (CancelTask 0), delivered once it
 * got its snapshot, so each waiter hears at most one answer.
 */
public final class Waiter {
    public final StateListener listener;
    public boolean cancelled;
    public boolean delivered;

    public Waiter(StateListener listener) {
        this.listener = listener;
    }
}

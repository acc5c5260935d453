package app.chat2;

import app.session.SessionTask;
import app.ui.RemoveTaskCallback;

/**
 * Per-message send state. connection is null when no request is in flight.
 */
public final class OutgoingTask {
    public final long localKey;
    public SessionTask message;
    public final MessageRef conversation;
    public final RemoveTaskCallback listener;
    public CancellableRequest connection;
    public boolean sent;
    public int attempts;
    public long startedAt;
    public boolean finished;
    public boolean cancelledFlag;

    public OutgoingTask(long localKey,
                        SessionTask message,
                        MessageRef conversation,
                        RemoveTaskCallback listener) {
        this.localKey = localKey;
        this.message = message;
        this.conversation = conversation;
        this.listener = listener;
    }

    /**
     * May return null.
     */
    public static Cancellable getConnection(OutgoingTask task) {
        return task.connection;
    }

    public static void clearConnection(OutgoingTask task) {
        task.connection = null;
    }

    /**
     * Sets the flag only. It does not cancel connection.
     */
    public static void markCancelled(OutgoingTask task) {
        task.cancelledFlag = true;
    }
}

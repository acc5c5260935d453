package app.chat2;

import app.session.SessionTask;
import app.ui.RemoveTaskCallback;

/**
 * A message delete (POST /app/sdk/messages/delete) in flight: conversation names the message
 * (deviceId the conversation id, appVersion the mid), message is the auth session it went out with
 * and listener hears the outcome. connection is null when no request is in flight.
 */
public final class OutgoingTask {
    public final long localKey;
    public SessionTask message;
    public final DeviceInfo conversation;
    /** The task's id as its results are published (the local key). */
    public final long localId;
    public final RemoveTaskCallback listener;
    public CancellableRequest connection;
    public boolean sent;
    public int attempts;
    public long startedAt;
    public boolean finished;
    public boolean cancelledFlag;

    public OutgoingTask(long localKey,
                        SessionTask message,
                        DeviceInfo conversation,
                        RemoveTaskCallback listener) {
        this.localKey = localKey;
        this.localId = localKey;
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

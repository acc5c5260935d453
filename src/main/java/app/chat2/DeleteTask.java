package app.chat2;

/**
 * A running message delete (ChatClient.deleteTasks, keyed by message id, so one delete per message runs
 * at a time). It is bound to the session epoch and auth session (account) it started under, so a result that
 * arrives after the session changed is dropped; the callback gets null on success or the error.
 */
public final class DeleteTask {
    public final long epoch;
    public final app.session.SessionTask account;
    public final MessageAction action;
    public final app.ui.RemoveTaskCallback callback;

    public DeleteTask(long epoch, app.session.SessionTask account, MessageAction action, app.ui.RemoveTaskCallback callback) {
        this.epoch = epoch;
        this.account = account;
        this.action = action;
        this.callback = callback;
    }
}

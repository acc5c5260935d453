package app.chat2;

/**
 * A running message recall (ChatClient.recallTasks, keyed by message id, so one recall per message runs
 * at a time). It is bound to the session epoch and auth session (account) it started under, so a result that
 * arrives after the session changed is dropped; the callback gets null on success or the error.
 */
public final class RecallTask {
    public final long epoch;
    public final app.session.SessionTask account;
    public final MessageAction action;
    public final app.ui.RemoveTaskCallback callback;

    public RecallTask(long epoch, app.session.SessionTask account, MessageAction action, app.ui.RemoveTaskCallback callback) {
        this.epoch = epoch;
        this.account = account;
        this.action = action;
        this.callback = callback;
    }
}

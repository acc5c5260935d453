package app.chat2;

/**
 * A running message recall (ChatClient.recallTasks, keyed by message id, so one recall per message runs
 * at a time). It is bound to the session epoch and account it started under, so a result that
 * arrives after the session changed is dropped; the callback gets null on success or the error.
 */
public final class RecallTask {
    public final long epoch;
    public final ChatClient.UserSlot account;
    public final MessageAction action;
    public final ErrorCallback callback;

    public RecallTask(long epoch, ChatClient.UserSlot account, MessageAction action, ErrorCallback callback) {
        this.epoch = epoch;
        this.account = account;
        this.action = action;
        this.callback = callback;
    }
}

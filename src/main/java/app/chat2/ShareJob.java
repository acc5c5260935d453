package app.chat2;

/**
 * One shared item on its way to a recipient: its upload (for files), then its message. The client
 * changes `completed`, `cancelled` and `task` under its lock; `task` is the running request.
 */
public final class ShareJob {
    public final ShareSession session;
    public final ForwardTarget target;
    public final ShareUpload upload;
    public final ProgressCallback callback;
    public boolean completed;
    public boolean cancelled;
    public Cancellable task;

    public ShareJob(ShareSession session, ForwardTarget target, ShareUpload upload, ProgressCallback callback) {
        this.session = session;
        this.target = target;
        this.upload = upload;
        this.callback = callback;
    }
}

package app.chat2;

/**
 * Why forwarding to one target failed. `retryable` is true once the message itself reached the
 * target and only the follow-up note failed, so sending again would duplicate nothing but the note.
 */
public final class TargetError {
    public final ForwardTarget target;
    public final boolean retryable;
    public final ProtocolException error;

    public TargetError(ForwardTarget target, boolean retryable, ProtocolException error) {
        this.target = target;
        this.retryable = retryable;
        this.error = error;
    }
}

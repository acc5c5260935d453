package app.media.codec;

/**
 * The completion of one conversation-state request (HomeSnapshotStore 22): the queue that sent it
 * (loader, a ConversationStore in mode 1) and its RequestEntry (request). kind and retry are kept
 * as the queue gives them: kind names the completion (29) and retry whether it is a resend.
 */
public final class CallbackHolder {
    public final Object loader;
    public final Object request;
    public final int kind;
    public final boolean retry;

    public CallbackHolder(Object loader, Object request, int kind, boolean retry) {
        this.loader = loader;
        this.request = request;
        this.kind = kind;
        this.retry = retry;
    }
}

package app.chat2;

/**
 * One action request of the client (HomeSnapshotStore 24): the key its caller knows it by, the
 * caller, and whether the caller takes the outcome as its alternate result. ChatClient holds it
 * while it is in flight (isCurrentAction, removeAction, failAction).
 */
public final class ActionRequest {
    public final long requestKey;
    public final boolean alternate;
    public final Callback callback;

    public ActionRequest(long requestKey, boolean alternate, Callback callback) {
        this.requestKey = requestKey;
        this.alternate = alternate;
        this.callback = callback;
    }

    /** Receives the outcome of an action request, or its failure, under the request's key. */
    public interface Callback {
        void onResult(long requestKey, ActionResult outcome);

        void onAlternateResult(long requestKey, ActionResult outcome);

        /** The request failed for good (ChatClient.failAction, after any token retry). */
        void onFailure(long requestKey, ProtocolException error);
    }
}

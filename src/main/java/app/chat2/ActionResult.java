package app.chat2;

/**
 * The reply of an action request (HomeSnapshotStore 24): the data object of the server's
 * envelope, as CompatHelper.readEnvelopeData returns it, handed to the request's callback as is.
 */
public final class ActionResult {
    public final Object data;

    public ActionResult(Object data) {
        this.data = data;
    }
}

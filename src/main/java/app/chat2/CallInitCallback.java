/*
 * Runs a stored error callback in one of two ways chosen by kind. Kinds 0 and 1 call it with null,
 * and any other kind calls it with a NOT_INITIALIZED ProtocolException saying the SDK must be
 * initialized before a call is controlled.
 */
package app.chat2;

public final class CallInitCallback implements Runnable
{
    public final int kind;

    public final app.chat2.ErrorCallback callback;

    public CallInitCallback(
            app.chat2.ErrorCallback callback,
            int kind)
    {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Kinds 0 and 1 take identical paths, so onError gets no error object for either of them.
        switch (kind) {
            case 0:
                callback.onError(null);
                return;
            case 1:
                callback.onError(null);
                return;
            default:
                ProtocolException error =
                        new ProtocolException(
                                ErrorCode.NOT_INITIALIZED,
                                "The messaging SDK must be initialized"
                                        + " before controlling a call"
                        );
                callback.onError(error);
                return;
        }
    }
}

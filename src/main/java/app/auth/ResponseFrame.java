/*
 * ErrorCallback that does nothing for any kind, for callers such as ActionCallback that must pass
 * a callback but need no reaction.
 */
package app.auth;

import app.chat2.ErrorCallback;
import app.chat2.ProtocolException;

public final class ResponseFrame implements ErrorCallback {
    public final int kind;

    public ResponseFrame(int kind) {
        this.kind = kind;
    }

    private final void ignoreError(ProtocolException error) {
    }

    @Override
    public final void onError(ProtocolException error) {
        switch (this.kind) {
            case 0:
                return;
            case 1:
                return;
            default:
        }
    }
}

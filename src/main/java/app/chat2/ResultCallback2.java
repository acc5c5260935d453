package app.chat2;

/**
 * Receives either a parsed CallSnapshot or the ProtocolException that ended the call.
 */
public interface ResultCallback2 {
    void onResult(CallSnapshot result);

    void onFailure(ProtocolException exception);
}

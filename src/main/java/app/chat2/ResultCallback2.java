package app.chat2;

/**
 * Receives either a parsed CallResponse or the ProtocolException that ended the call.
 */
public interface ResultCallback2 {
    void onResult(CallResponse result);

    void onFailure(ProtocolException exception);
}

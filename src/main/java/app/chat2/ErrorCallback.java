/*
 * Callback that receives the ProtocolException ending an operation.
 */
package app.chat2;

public interface ErrorCallback {
    void onError(ProtocolException error);
}

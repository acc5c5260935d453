/*
 * Receives one asynchronous outcome: either a result object or a ProtocolException.
 */
package app.chat2;

public interface ResultCallback3 {
    public void onResult(Object object);
    public void onFailure(ProtocolException error);
}

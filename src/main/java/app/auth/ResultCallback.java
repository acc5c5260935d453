/*
 * Receives either the value a task returned or the ApiException it raised.
 */
package app.auth;

public interface ResultCallback {
    void onResult(Object value);
    void onError(ApiException exception);
}

/*
 * Blocking unit of work that returns a result or throws ApiException, run by
 * HostApiClient.runAsync on the client's executor.
 */
package app.auth;

public interface ApiCall {
    Object run() throws ApiException;
}

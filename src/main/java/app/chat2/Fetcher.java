/*
 * Contract for fetching an object for an account owner and a token.
 */
package app.chat2;

public interface Fetcher {
    Object fetch(int accountOwner, String token) throws ProtocolException, org.json.JSONException;
}

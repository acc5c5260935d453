/*
 * Immutable pairing of a SyncManager with a SyncRequest.
 */
package app.chat2;

public final class EndpointToken {
    public final SyncManager endpoint;
    public final SyncRequest token;

    public EndpointToken(SyncManager endpoint, SyncRequest token) {
        this.endpoint = endpoint;
        this.token = token;
    }
}

package app.chat2;

/**
 * Holds a SyncManager and a PendingCall as given, with no checks.
 */
public final class EndpointToken {
    public final SyncManager endpoint;
    public final PendingCall token;

    public EndpointToken(SyncManager endpoint, PendingCall token) {
        this.endpoint = endpoint;
        this.token = token;
    }
}

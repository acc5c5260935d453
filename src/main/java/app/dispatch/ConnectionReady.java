package app.dispatch;

/**
 * A "connection.ready" frame: the auth request it answers, the user the server authenticated and
 * the ping interval it asks for.
 */
public final class ConnectionReady {
    public final String requestId;
    public final String userId;
    public final int heartbeatInterval;

    public ConnectionReady(String requestId, String userId, int heartbeatInterval) {
        this.requestId = requestId;
        this.userId = userId;
        this.heartbeatInterval = heartbeatInterval;
    }
}

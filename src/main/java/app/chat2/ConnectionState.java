/*
 * Mutable record of one WebSocket connection attempt: the request, session id, URL, auth command,
 * origin, owner and deadline, plus mutable socket, cancelable, dispatcher and connected fields.
 */
package app.chat2;


public final class ConnectionState {
    public final SocketRequest user;
    public final long sessionId;
    public final String url;
    public final String authCommand;
    public final String origin;
    public final SocketOwner owner;
    /**
     * SocketConnection holds this lock while it reports a failure to WebSocketManager.
     */
    public final Object lock = new Object();
    public SocketConnection socket;
    public Cancellable cancelable;
    public ChatSdkDispatcher dispatcher;
    public final long deadline;
    public boolean connected;

    public ConnectionState(SocketRequest user, long sessionId, String url, String protocol, String origin, SocketOwner owner, long deadline) {
        this.user = user;
        this.sessionId = sessionId;
        this.url = url;
        this.authCommand = protocol;
        this.origin = origin;
        this.owner = owner;
        this.deadline = deadline;
    }
}

package app.chat2;

/**
 * What WebSocketManager needs to open and authenticate one connection: the client generation,
 * the WebSocket URL, the access token, the user id the server must confirm, and the owner.
 */
public final class SocketRequest {
    public final long generation;
    public final String url;
    public final String token;
    public final String origin;
    public final SocketOwner owner;

    public SocketRequest(long generation, String url, String token, String origin, SocketOwner owner) {
        this.generation = generation;
        this.url = url;
        this.token = token;
        this.origin = origin;
        this.owner = owner;
    }
}

package app.chat2;

/**
 * Who a WebSocket connection works for: the client, the client generation (channel) and network
 * epoch (version) it was opened in, and the auth session it authenticated with. Events and
 * failures carry these so the client can drop those of an older connection.
 */
public final class SocketOwner {
    public final ChatClient client;
    public final long channel;
    public final long version;
    public final Object session;

    public SocketOwner(ChatClient client, long channel, long version, Object session) {
        this.client = client;
        this.channel = channel;
        this.version = version;
        this.session = session;
    }
}

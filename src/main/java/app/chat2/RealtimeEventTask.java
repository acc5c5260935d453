package app.chat2;

/**
 * Runs on the client's task queue for one WebSocket connection. Kind 1 hands a realtime event to
 * the client; kind 4 reports that the connection failed, so the client can retry or give up.
 */
public final class RealtimeEventTask implements Runnable {
    public final SocketOwner owner;
    public final long channel;
    public final long version;
    public final Object payload;
    public final int kind;

    public RealtimeEventTask(SocketOwner owner, long channel, long version, Object payload, int kind) {
        this.owner = owner;
        this.channel = channel;
        this.version = version;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                owner.client.deliverRealtime(channel, version, (RealtimeEvent) payload);
                return;
            default:
                owner.client.onSocketFailure(channel, version, (ProtocolException) payload);
        }
    }
}

package app.chat2;

/**
 * A pending reconnect of WebSocketManager: the request to reconnect, whether it was cancelled (b)
 * and the backoff timer (c), both guarded by the manager's lock.
 */
public final class RetryHandle {
    public final SocketRequest a;
    public boolean b;
    public Cancellable c;

    public RetryHandle(SocketRequest request) {
        this.a = request;
    }
}

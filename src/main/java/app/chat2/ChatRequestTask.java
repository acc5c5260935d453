package app.chat2;

/**
 * Timers of WebSocketManager. Kind 7: the connection did not become ready in time, so it fails as
 * a retryable network error. Kind 8: the backoff ended, so the pending request reconnects if it is
 * still the current one.
 */
public final class ChatRequestTask implements Runnable {
    public final WebSocketManager manager;
    public final int kind;
    public final Object payload;

    public ChatRequestTask(WebSocketManager manager, int kind, Object payload) {
        this.manager = manager;
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 7:
                manager.fail((ConnectionState) payload,
                        WebSocketManager.networkError("WebSocket connection.ready timed out", null), true, true);
                return;
            default: {
                RetryHandle handle = (RetryHandle) payload;
                SocketRequest request;
                synchronized (manager.lock) {
                    if (manager.retryHandle != handle || handle.b) {
                        return;
                    }
                    manager.retryHandle = null;
                    handle.c = null;
                    request = manager.pendingClient;
                    if (request != handle.a) {
                        return;
                    }
                }
                manager.connect(request, false);
            }
        }
    }
}

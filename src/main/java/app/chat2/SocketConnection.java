package app.chat2;

import socket.Connection;

/**
 * The finished flag makes onFailure and cancel each close the socket at most once between them.
 */
public final class SocketConnection implements Cancellable {
    public final Object lock = new Object();
    public final Connection socket;
    public final CacheStore state;
    public final ChatSdkDispatcher watchdog = new ChatSdkDispatcher(17, this);
    public boolean open;
    public boolean closed;
    public boolean finished;

    public SocketConnection(Connection connection, CacheStore cacheStore) {
        this.socket = connection;
        this.state = cacheStore;
    }

    /**
     * Reports the failure to the ConnectionManager under the ConnectionState lock. A
     * RuntimeException from that report is swallowed so the socket still gets closed.
     */
    public final void onFailure(Throwable th) {
        if (this.finished) {
            return;
        }
        this.finished = true;
        this.open = false;
        try {
            CacheStore cacheStore = this.state;
            synchronized (((ConnectionState) cacheStore.key).lock) {
                ConnectionManager manager = (ConnectionManager) cacheStore.value;
                ConnectionState connectionState = (ConnectionState) cacheStore.key;
                manager.fail(connectionState, ConnectionManager.connectionError("WebSocket connection failed", th), true, true);
            }
        } catch (RuntimeException unused) {
        }
        this.socket.close();
    }

    /**
     * finished and open change under the lock. The socket is closed after the lock is released.
     */
    @Override
    public final void cancel() {
        synchronized (this.lock) {
            if (this.finished) {
                return;
            }
            this.finished = true;
            this.open = false;
        }
        this.socket.close();
    }
}

/*
 * Wraps one WebSocket and ends it either on failure or on cancel. A failure reports a network
 * error to the WebSocketManager for the ConnectionState held in the SocketCallback, under that
 * state's lock, then disconnects. Cancel only disconnects, without reporting.
 */
package app.chat2;

import com.neovisionaries.ws.client.WebSocket;

/**
 * The finished flag, set under lock, makes onFailure and cancel close the socket at most once
 * between them.
 */
public final class SocketConnection implements Cancellable {
    public final Object lock = new Object();
    public final WebSocket socket;
    public final SocketCallback state;
    public final ChatSdkDispatcher watchdog = new ChatSdkDispatcher(17, (Object) this);
    public boolean open;
    public boolean closed;
    public boolean finished;

    public SocketConnection(WebSocket connection, SocketCallback cacheStore) {
        this.socket = connection;
        this.state = cacheStore;
    }

    public final void onFailure(Throwable th) {
        synchronized (this.lock) {
        if (this.finished) {
            return;
        }
        this.finished = true;
        this.open = false;
        }
        try {
            SocketCallback cacheStore = this.state;
            synchronized (((ConnectionState) cacheStore.key).lock) {
                WebSocketManager manager = cacheStore.value;
                ConnectionState connectionState = (ConnectionState) cacheStore.key;
                manager.fail(connectionState, WebSocketManager.networkError("WebSocket connection failed", th), true, true);
            }
        } catch (RuntimeException unused) {
        }
        // The disconnect runs even when reporting threw a RuntimeException, because that exception
        // is caught and ignored.
        this.socket.disconnect();
    }

    @Override
    public final void cancel() {
        synchronized (this.lock) {
            if (this.finished) {
                return;
            }
            this.finished = true;
            this.open = false;
        }
        this.socket.disconnect();
    }
}

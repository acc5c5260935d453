package app.chat2;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.util.List;
import java.util.Map;

/**
 * The nv-websocket listener of one connection attempt: key is the attempt (ConnectionState),
 * value the WebSocketManager that owns it, socket the SocketConnection opened for it. It marks the
 * socket open, forwards text frames, and turns every error or close into one failure report.
 */
public final class SocketCallback extends WebSocketAdapter {
    public final WebSocketManager value;
    public final ConnectionState key;
    /** Timer kind of the attempt's ready timeout (ChatRequestTask 7). */
    public final int kind;
    /** Set by openSocket before the connect thread starts. */
    public volatile SocketConnection socket;

    public SocketCallback(WebSocketManager manager, ConnectionState connection, int kind, boolean open) {
        this.value = manager;
        this.key = connection;
        this.kind = kind;
    }

    /** The handshake succeeded: the socket may send, and the manager sends the auth command. */
    @Override
    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
        SocketConnection connection = socket;
        synchronized (connection.lock) {
            if (connection.finished || connection.closed) {
                return;
            }
            connection.open = true;
        }
        WebSocketManager.onSocketOpen(value, key, connection.watchdog);
    }

    @Override
    public void onTextMessage(WebSocket websocket, String text) {
        WebSocketManager.onMessage(value, key, text);
    }

    @Override
    public void onConnectError(WebSocket websocket, WebSocketException exception) {
        socket.onFailure(exception);
    }

    @Override
    public void onError(WebSocket websocket, WebSocketException cause) {
        socket.onFailure(cause);
    }

    /** A close from either side ends the attempt; the manager decides whether to reconnect. */
    @Override
    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
            WebSocketFrame clientCloseFrame, boolean closedByServer) {
        socket.onFailure(null);
    }
}

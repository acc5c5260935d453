package app.chat2;

import app.auth.User;
import app.image.MultiTypeHandler;
import app.session.SessionTask;

/**
 * The client's link to the server for one connect attempt: it opens the realtime WebSocket and
 * fetches the home snapshot (GET /app/sdk/home) with the attempt's auth session.
 */
public final class Transport {
    public final ChatClient client;
    public final WebSocketManager manager;

    public Transport(ChatClient client) {
        this.client = client;
        this.manager = new WebSocketManager(new ChatSdkDispatcher(0));
    }

    /**
     * Opens the socket of generation gen and fetches the home snapshot; the callback hears the
     * fetch's round trip, then its result.
     */
    public void connect(long gen, String serverUrl, SessionTask session, CallCallback callback, boolean reconnect) {
        String url;
        try {
            url = client.socketUrl();
        } catch (ProtocolException error) {
            callback.onError(error);
            return;
        }
        User user = (User) session.target;
        long epoch;
        synchronized (client.lock) {
            epoch = client.networkEpoch;
        }
        SocketOwner owner = new SocketOwner(client, gen, epoch, session);
        manager.connect(new SocketRequest(gen, url, (String) session.argument, user.userId, owner), true);
        fetchHome(session, callback);
    }

    /** GET /app/sdk/home with session; the reply is parsed as a home sync (at most 50 rows). */
    public Cancellable fetchHome(SessionTask session, CallCallback callback) {
        return client.http.submitRequest(client.baseUrl, session, "GET", "/app/sdk/home", null, "home sync",
                new MultiTypeHandler(24), new HomeResult(callback, System.nanoTime()));
    }

    /** The authenticated connection, or null while none is. */
    public ConnectionState getConnection() {
        synchronized (manager.lock) {
            return manager.state == 4 ? manager.current : null;
        }
    }

    /** Hands a home fetch's outcome to its CallCallback. */
    public static final class HomeResult implements ResultCallback3 {
        public final CallCallback callback;
        public final long startedNanos;

        public HomeResult(CallCallback callback, long startedNanos) {
            this.callback = callback;
            this.startedNanos = startedNanos;
        }

        @Override
        public void onResult(Object result) {
            callback.onTimeout((System.nanoTime() - startedNanos) / 1_000_000L);
            callback.onSuccess((HomeSnapshot) result);
        }

        @Override
        public void onFailure(ProtocolException error) {
            callback.onError(error);
        }
    }
}

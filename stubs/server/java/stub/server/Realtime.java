package stub.server;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import stub.server.Store.Token;
import stub.server.Store.User;

/**
 * Stand-in of the app's server for runs and tests: the realtime WebSocket at /ws (WSS, Java-WebSocket).
 * A client sends {"action":"auth","request_id","data":{"token"}} and gets connection.ready (or
 * connection.error and a close); afterwards it may send typing.update. Pings get pongs from the
 * library. Every change elsewhere sends its events through an {@link Outbox} while the store's lock
 * is held, so each user's frames keep the order of the changes.
 */
public final class Realtime extends WebSocketServer {
    /** Interval the client pings at (connection.ready heartbeat_interval_ms, 5000..300000). */
    public static final int HEARTBEAT_MS = 25000;

    private final Store store;
    private final ScheduledExecutorService timer;
    private final Map<WebSocket, Conn> conns = new LinkedHashMap<>();
    /** Listeners of the frames of a user (the console prints what its users receive). */
    public final List<BiConsumer<String, String>> watchers = new CopyOnWriteArrayList<>();
    final CountDownLatch started = new CountDownLatch(1);
    volatile Exception startError;

    /** One socket: unauthenticated until its auth command passes. */
    static final class Conn {
        String userId;
        String jti;
    }

    public Realtime(Store store, InetSocketAddress address, SSLContext ssl, ScheduledExecutorService timer) {
        super(address);
        this.store = store;
        this.timer = timer;
        setReuseAddr(true);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        String path = handshake.getResourceDescriptor();
        int query = path.indexOf('?');
        if (!"/ws".equals(query < 0 ? path : path.substring(0, query))) {
            socket.close(1008, "unknown path");
            return;
        }
        synchronized (store) {
            conns.put(socket, new Conn());
        }
        // A socket that does not authenticate in time is closed.
        timer.schedule(() -> {
            synchronized (store) {
                Conn conn = conns.get(socket);
                if (conn != null && conn.userId == null) socket.close(1008, "auth timeout");
            }
        }, 10, TimeUnit.SECONDS);
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        synchronized (store) {
            Conn conn = conns.get(socket);
            if (conn == null) return;
            JSONObject command;
            try {
                command = J.parse(text);
            } catch (RuntimeException e) {
                socket.close(1003, "invalid frame");
                return;
            }
            String action = command.optString("action");
            String requestId = command.optString("request_id", "");
            JSONObject data = command.optJSONObject("data");
            if (!requestId.matches("[A-Za-z0-9_.:-]{1,128}") || data == null) {
                socket.close(1003, "invalid command");
                return;
            }
            if ("auth".equals(action)) {
                auth(socket, conn, requestId, data.optString("token", ""));
            } else if ("typing.update".equals(action) && conn.userId != null) {
                typing(conn, data);
            } else {
                socket.close(1003, "unexpected command");
            }
        }
    }

    private void auth(WebSocket socket, Conn conn, String requestId, String token) {
        if (conn.userId != null) {
            socket.close(1008, "already authenticated");
            return;
        }
        Token verified;
        try {
            verified = AccountHandler.verifyToken(store, token);
        } catch (ApiError e) {
            socket.send(frame(store.nextEventId(), "connection.error",
                    J.o("request_id", requestId, "code", e.code, "msg", e.getMessage(), "retryable", false)));
            socket.close(1008, "auth failed");
            return;
        }
        conn.userId = verified.userId;
        conn.jti = verified.jti;
        socket.send(frame(store.nextEventId(), "connection.ready",
                J.o("request_id", requestId, "user_id", conn.userId, "heartbeat_interval_ms", HEARTBEAT_MS)));
        if (countOf(conn.userId) == 1) presence(conn.userId, true);
    }

    /** typing.update in a direct chat: the peer gets conversation.typing for 10 s (or a stop). */
    private void typing(Conn conn, JSONObject data) {
        typing(conn.userId, data);
    }

    /** typing.update as the given user (its socket, or the console acting for it). */
    void typing(String userId, JSONObject data) {
        Conn conn = new Conn();
        conn.userId = userId;
        String peerId = Views.peerOfDirectId(data.optString("conversation_id"));
        User peer = store.user(peerId);
        Object typing = data.opt("typing");
        if (peer == null || peerId.equals(conn.userId) || !(typing instanceof Boolean)
                || store.restricted(conn.userId, peerId)
                || !Boolean.TRUE.equals(store.capabilities.get("typing_indicator"))) {
            return;
        }
        long now = store.now();
        new Outbox(store, this, store.nextEventId()).send(peerId, "conversation.typing",
                J.o("user", Views.profile(store.user(conn.userId)), "conversation_id", Views.directId(conn.userId),
                        "typing", typing, "expires_at", (Boolean) typing ? now + 10000 : now));
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        synchronized (store) {
            Conn conn = conns.remove(socket);
            if (conn != null && conn.userId != null && countOf(conn.userId) == 0) presence(conn.userId, false);
        }
    }

    @Override
    public void onError(WebSocket socket, Exception error) {
        if (socket == null) {
            startError = error;
            started.countDown();
        }
    }

    private int countOf(String userId) {
        int count = 0;
        for (Conn conn : conns.values()) {
            if (userId.equals(conn.userId)) count++;
        }
        return count;
    }

    /** Marks a user online or offline and tells their contacts (presence.updated). */
    private void presence(String userId, boolean online) {
        User user = store.user(userId);
        if (user == null) return;
        user.online = online;
        user.onlineUpdatedAt = store.now();
        Outbox box = new Outbox(store, this, store.nextEventId());
        JSONObject data = J.o("user", Views.profile(user), "presence", Views.presence(user));
        for (String id : store.contactsOf(userId)) box.send(id, "presence.updated", data);
    }

    /** The event frame {event_id, event, sent_at, data}. */
    String frame(String eventId, String event, JSONObject data) {
        return J.o("event_id", eventId, "event", event, "sent_at", store.time(), "data", data).toString();
    }

    /** Sends one frame to every authenticated socket of a user. */
    void deliver(String userId, String frame) {
        for (Map.Entry<WebSocket, Conn> entry : conns.entrySet()) {
            if (userId.equals(entry.getValue().userId)) {
                try {
                    entry.getKey().send(frame);
                } catch (RuntimeException ignored) {
                    // closed meanwhile: onClose removes it
                }
            }
        }
        for (BiConsumer<String, String> watcher : watchers) watcher.accept(userId, frame);
    }

    /** Closes the sockets of one token (logout) or, with a null jti, of the user (deactivation). */
    public void disconnect(String userId, String jti) {
        List<WebSocket> closing = new ArrayList<>();
        for (Map.Entry<WebSocket, Conn> entry : conns.entrySet()) {
            Conn conn = entry.getValue();
            if (userId.equals(conn.userId) && (jti == null || jti.equals(conn.jti))) closing.add(entry.getKey());
        }
        for (WebSocket socket : closing) socket.close(1000, "session ended");
    }

    /** Whether a user has an authenticated socket. */
    public boolean connected(String userId) {
        return countOf(userId) > 0;
    }

    /**
     * The frames of one change. Every frame of the change carries the change's event id (the id
     * a REST reply returns, so a client can drop the echo of its own change); a user's second and
     * later frames of the same change get ".1", ".2", ... appended, so ids stay unique per user.
     */
    public static final class Outbox {
        private final Store store;
        private final Realtime realtime;
        public final String eventId;
        private final Map<String, Integer> counts = new HashMap<>();

        public Outbox(Store store, Realtime realtime, String eventId) {
            this.store = store;
            this.realtime = realtime;
            this.eventId = eventId;
        }

        public void send(String userId, String event, JSONObject data) {
            int n = counts.merge(userId, 1, Integer::sum);
            String id = n == 1 ? eventId : eventId + "." + (n - 1);
            if (realtime != null) realtime.deliver(userId, realtime.frame(id, event, data));
        }

        public Store store() {
            return store;
        }
    }
}

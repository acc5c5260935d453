package app.chat2;

/**
 * The reconnect policy of WebSocketManager. The backoff itself (1 s, 2 s, then 3 s) is computed
 * by the manager; this marks which policy a manager was built with.
 */
public enum RetryPolicy {
    INSTANCE
}

package app.chat2;

/**
 * A "connection.error" frame: the request it answers (may be null), the server's message and
 * numeric code, and whether the server allows a retry.
 */
public final class ConnectionError {
    public final String requestId;
    public final String message;
    public final int code;
    public final boolean retryable;

    public ConnectionError(String requestId, String message, int code, boolean retryable) {
        this.requestId = requestId;
        this.message = message;
        this.code = code;
        this.retryable = retryable;
    }
}

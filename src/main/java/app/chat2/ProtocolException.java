package app.chat2;

/**
 * Checked failure for malformed or inconsistent protocol data, tagged with an ErrorCode.
 */
public final class ProtocolException extends Exception {
    public final ErrorCode code;
    /** Raw server code of a connection.error whose code maps to no ErrorCode; 0 otherwise. */
    public final int count;

    public ProtocolException(ErrorCode code, String message) {
        this(code, message, null, 0);
    }

    public ProtocolException(ErrorCode code, String message, Exception cause) {
        this(code, message, cause, 0);
    }

    public ProtocolException(ErrorCode code, String message, Throwable cause, int count) {
        super(message, cause);
        this.code = code;
        // The raw count is kept, clamped at 0.
        this.count = Math.max(count, 0);
    }
}

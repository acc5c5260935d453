package app.chat2;

/**
 * Checked failure for malformed or inconsistent protocol data, tagged with an ErrorCode.
 */
public final class ProtocolException extends Exception {
    public final ErrorCode code;

    public ProtocolException(ErrorCode code, String message) {
        this(code, message, null, 0);
    }

    public ProtocolException(ErrorCode code, String message, Exception cause) {
        this(code, message, cause, 0);
    }

    public ProtocolException(ErrorCode code, String message, Throwable cause, int count) {
        super(message, cause);
        this.code = code;
        // The clamped count is computed but not kept.
        Math.max(count, 0);
    }
}

/*
 * Carries an API error code and an HTTP status with a message; status 401 or code 3002 counts as
 * an expired session.
 */
package app.auth;

public final class ApiException extends Exception {
    public final int code;
    public final int status;

    public ApiException(int code, int status, String message) {
        super(message);
        this.code = code;
        this.status = status;
    }

    public ApiException(int status, Exception cause, String message) {
        super(message, cause);
        this.code = 0;
        this.status = status;
    }

    public boolean isSessionExpired() {
        return status == 401 || code == 3002;
    }
}

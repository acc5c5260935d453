package stub.server;

/**
 * Stand-in of the app's server for runs and tests: a refused request. The status is the HTTP
 * status; the code is the server code the client maps (host API: 3002 session expired, 3004
 * registration closed; IM API: the ErrorCode server codes 1001..1500).
 */
public final class ApiError extends RuntimeException {
    public final int status;
    public final int code;

    public ApiError(int status, int code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    /** INVALID_ARGUMENT (1004). */
    public static ApiError bad(String message) {
        return new ApiError(400, 1004, message);
    }

    /** Not found with the given IM code (1201 conversation, 1204 profile, 1205 notice, 1207 message, 1214 call). */
    public static ApiError notFound(int code, String message) {
        return new ApiError(404, code, message);
    }

    /** Forbidden with the given IM code (1203, 1208, 1209, 1211, 1215, ...). */
    public static ApiError forbidden(int code, String message) {
        return new ApiError(403, code, message);
    }
}

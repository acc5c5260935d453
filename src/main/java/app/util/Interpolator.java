package app.util;

import app.auth.User;
import app.chat2.ErrorCode;
import app.chat2.ProtocolException;

/**
 * Reads the user id an auth result names (RealtimeProtocol.validateAuthResult compares it with the
 * token's identity).
 */
public final class Interpolator {
    private Interpolator() {
    }

    /**
     * The id of user; without a user or id, fallbackUserId. When neither is there the call fails
     * with the caller's error code, so a provider that names no user fails like any other bad auth
     * result.
     */
    public static String resolveUserId(User user, String fallbackUserId, ErrorCode code) throws ProtocolException {
        String userId = user != null && user.userId != null ? user.userId : fallbackUserId;
        if (userId == null || userId.isEmpty()) {
            throw new ProtocolException(code, "Auth result names no user");
        }
        return userId;
    }
}

/*
 * Immutable record of a user, a token, an expiry value and a push config.
 */
package app.auth;

public final class SessionRecord {
    public final User user;
    public final String token;
    public final long expiresAt;
    public final PushConfig config;

    public SessionRecord(User user, String token, long expiresAt, PushConfig config) {
        this.user = user;
        this.token = token;
        this.expiresAt = expiresAt;
        this.config = config;
    }
}

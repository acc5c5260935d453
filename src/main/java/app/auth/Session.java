package app.auth;

/**
 * Pairs a user with the app name the server reports. Account updates substitute "IM" when no session is cached.
 */
public final class Session {
    public final User user;
    public final String appName;

    public Session(User user, String appName) {
        this.user = user;
        this.appName = appName;
    }
}

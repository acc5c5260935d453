package app.auth;

/**
 * Pairs a user with an IM account. Account updates substitute "IM" when no session is cached.
 */
public final class Session {
    public final User user;
    public final String imAccount;

    public Session(User user, String imAccount) {
        this.user = user;
        this.imAccount = imAccount;
    }
}

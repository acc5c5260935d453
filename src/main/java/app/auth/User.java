package app.auth;

/**
 * Summary of a user account as the app shows it (the signed-in host user, or a profile's summary):
 * ids and display fields only, stored as given.
 */
public final class User {
    public final String userId;
    public final String username;
    public final String nickname;
    public final String avatar;
    public final String signature;

    public User(String userId, String username, String nickname, String avatar, String signature) {
        this.userId = userId;
        this.username = username;
        this.nickname = nickname;
        this.avatar = avatar;
        this.signature = signature;
    }
}

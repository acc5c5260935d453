/*
 * Immutable set of a user's profile fields, compared by value.
 */
package app.ui;

import java.util.Objects;

public final class ProfileSnapshot {
    public final String userId;
    public final String nickname;
    public final String avatarUrl;
    public final String alias;
    public final String signature;

    public ProfileSnapshot(String userId, String nickname, String avatarUrl, String alias, String signature) {
        this.userId = userId;
        this.nickname = nickname;
        this.avatarUrl = avatarUrl;
        this.alias = alias;
        this.signature = signature;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ProfileSnapshot)) return false;
        ProfileSnapshot snapshot = (ProfileSnapshot) other;
        return userId.equals(snapshot.userId)
                && nickname.equals(snapshot.nickname)
                && avatarUrl.equals(snapshot.avatarUrl)
                && Objects.equals(alias, snapshot.alias)
                && Objects.equals(signature, snapshot.signature);
    }

    @Override
    public final int hashCode() { return Objects.hash(userId, nickname, avatarUrl, alias, signature); }
}

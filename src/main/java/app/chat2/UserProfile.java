/*
 * Holds one user's profile as read from JSON and written back, with a version timestamp that
 * decides which copy wins. fromJson reads each field through CompatHelper and throws
 * ProtocolException for a field it rejects. merge reconciles two copies of the same identity by
 * profile_updated_at, toJson writes the same keys back, and toSummary projects the profile onto an
 * auth User.
 */
package app.chat2;

import app.compat.CompatHelper;
import java.util.Objects;
import org.json.JSONException;
import org.json.JSONObject;
import app.auth.User;

public final class UserProfile {
    public final String id;
    public final String userId;
    public final String username;
    public final String nickname;
    public final String avatar;
    public final String signature;
    public final long profileUpdatedAt;

    public UserProfile(
            String id,
            String userId,
            String username,
            String nickname,
            String avatar,
            String signature,
            long updatedAt) {
        super();
        this.id = id;
        this.userId = userId;
        this.username = username;
        this.nickname = nickname;
        this.avatar = avatar;
        this.signature = signature;
        this.profileUpdatedAt = updatedAt;
    }

    public static UserProfile fromJson(JSONObject object)
            throws ProtocolException {
        return new UserProfile(
                CompatHelper.readPositiveDecimalString(object, "id"),
                CompatHelper.readString(object, "user_id", 64, false),
                CompatHelper.readValidatedString(object, "username", 64, false),
                CompatHelper.readString(object, "nickname", 80, true),
                CompatHelper.readString(object, "avatar", 1024, true),
                CompatHelper.readString(object, "signature", 255, true),
                CompatHelper.readNonNegativeLong(object, "profile_updated_at"));
    }

    /** Returns whichever profile has the newer version; equal versions must be identical. */
    public final UserProfile merge(UserProfile other) throws ProtocolException {
        // Identity is the id together with userId; if either differs, the two copies are not
        // merged and a protocol error is thrown.
        if (!this.id.equals(other.id) || !this.userId.equals(other.userId)) {
            throw CompatHelper.protocolError(
                    "User profile identity changed");
        }
        long otherUpdatedAt = other.profileUpdatedAt;
        long updatedAt = this.profileUpdatedAt;
        // Example: this at version 5 and other at 7 returns other; other at 3 returns this; both
        // at 5 return this only when every field matches.
        if (otherUpdatedAt < updatedAt) {
            return this;
        }
        if (otherUpdatedAt == updatedAt) {
            // Equal versions with different fields are rejected rather than resolved, since
            // neither copy can be called newer.
            if (!this.equals(other)) {
                throw CompatHelper.protocolError(
                        "User profile changed without advancing its version");
            }
            return this;
        }
        return other;
    }

    public final JSONObject toJson() throws JSONException {
        // Only username is written as JSONObject.NULL when absent; org.json's put removes the key
        // when given a null value, so the other string fields appear only when they are non-null.
        return new JSONObject()
                .put("id", this.id)
                .put("user_id", this.userId)
                .put("username", (Object) (this.username == null
                        ? JSONObject.NULL
                        : this.username))
                .put("nickname", this.nickname)
                .put("avatar", this.avatar)
                .put("signature", this.signature)
                .put("profile_updated_at", this.profileUpdatedAt);
    }

    public final User toSummary() {
        return new User(
                this.userId,
                this.username,
                this.nickname,
                this.avatar,
                this.signature);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof UserProfile)) {
            return false;
        }
        // Only username is compared null-safely; nickname, avatar and signature are dereferenced
        // on this object, so they are expected to be non-null.
        UserProfile that = (UserProfile)object;
        return this.profileUpdatedAt == that.profileUpdatedAt
                && this.id.equals(that.id)
                && this.userId.equals(that.userId)
                && Objects.equals(this.username, that.username)
                && this.nickname.equals(that.nickname)
                && this.avatar.equals(that.avatar)
                && this.signature.equals(that.signature);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal profiles get equal hash
        // codes.
        return Objects.hash(
                this.id,
                this.userId,
                this.username,
                this.nickname,
                this.avatar,
                this.signature,
                this.profileUpdatedAt);
    }
}

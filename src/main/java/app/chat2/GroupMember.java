/*
 * Immutable group member record, built from JSON and updated by returning new instances. fromJson
 * validates the role, user, display name, presence and non-negative timestamps, and throws
 * ProtocolException on bad input. updatePresence and updateUser ignore updates for other user ids,
 * and return this unchanged when merging yields the same object. Otherwise they return a copy
 * holding the merged value. equals and hashCode compare the user by id, userId, nickname and
 * avatar rather than as a whole UserProfile.
 */
package app.chat2;

import java.util.Locale;
import java.util.Objects;

import app.compat.CompatHelper;
import org.json.JSONObject;

public final class GroupMember {
    public final UserProfile user;
    public final Presence presence;
    public final String displayName;
    public final MemberRole role;
    public final long sendForbiddenUntil;
    public final long joinedAt;
    public final long updatedAt;

    public GroupMember(UserProfile user, Presence presence, String displayName, MemberRole role, long sendForbiddenUntil, long joinedAt, long updatedAt) {
        this.user = user;
        this.presence = presence;
        this.displayName = displayName;
        this.role = role;
        this.sendForbiddenUntil = sendForbiddenUntil;
        this.joinedAt = joinedAt;
        this.updatedAt = updatedAt;
    }

    public static GroupMember fromJson(JSONObject jSONObject) throws ProtocolException {
        MemberRole memberRole;
        String readString = CompatHelper.readString(jSONObject, "role", 8, false);
        try {
            // The role text is upper-cased with Locale.US and matched to a MemberRole constant by
            // name, so the input's case does not matter; an unknown value becomes a protocol
            // error.
            memberRole = MemberRole.valueOf(readString.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            throw CompatHelper.protocolError("Invalid group member role");
        }
        UserProfile fromJson = UserProfile.fromJson(CompatHelper.readObject(jSONObject, "user"));
        String readString2 = CompatHelper.readString(jSONObject, "display_name", 80, false);
        // The display name is checked before presence and timestamps are read, so an empty name
        // fails with its own message.
        if (!readString2.isEmpty()) {
            return new GroupMember(fromJson, Presence.fromJson(jSONObject, "presence"), readString2, memberRole, CompatHelper.readNonNegativeLong(jSONObject, "send_forbidden_until"), CompatHelper.readNonNegativeLong(jSONObject, "joined_at"), CompatHelper.readNonNegativeLong(jSONObject, "updated_at"));
        }
        throw CompatHelper.protocolError("Group member display name is empty");
    }

    public final GroupMember updatePresence(CacheStore update) throws ProtocolException {
        if (!this.user.userId.equals(((UserProfile) update.first).userId)) {
            return this;
        }
        Presence presence = (Presence) update.second;
        Presence presence2 = this.presence;
        // With no earlier presence the incoming one is taken as is; otherwise it is merged into
        // the existing one.
        if (presence2 != null) {
            presence = presence2.merge(presence);
        }
        if (presence == this.presence) {
            return this;
        }
        return new GroupMember(this.user, presence, this.displayName, this.role, this.sendForbiddenUntil, this.joinedAt, this.updatedAt);
    }

    public final GroupMember updateUser(UserProfile userProfile) throws ProtocolException {
        if (!this.user.userId.equals(userProfile.userId)) {
            return this;
        }
        UserProfile merge = this.user.merge(userProfile);
        if (merge == this.user) {
            return this;
        }
        // The display name is reset to the merged nickname, or to the userId when the nickname is
        // empty, replacing any earlier display name.
        String str = merge.nickname;
        if (str.isEmpty()) {
            str = merge.userId;
        }
        return new GroupMember(merge, this.presence, str, this.role, this.sendForbiddenUntil, this.joinedAt, this.updatedAt);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GroupMember)) {
            return false;
        }
        GroupMember groupMember = (GroupMember) obj;
        // These fields must stay in step with hashCode so that equal members hash alike.
        if (this.sendForbiddenUntil == groupMember.sendForbiddenUntil && this.joinedAt == groupMember.joinedAt && this.updatedAt == groupMember.updatedAt && this.user.id.equals(groupMember.user.id) && Objects.equals(this.presence, groupMember.presence) && this.user.userId.equals(groupMember.user.userId) && this.user.nickname.equals(groupMember.user.nickname) && this.user.avatar.equals(groupMember.user.avatar) && this.displayName.equals(groupMember.displayName) && this.role == groupMember.role) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.user.id, this.user.userId, this.user.nickname, this.user.avatar, this.presence, this.displayName, this.role, Long.valueOf(this.sendForbiddenUntil), Long.valueOf(this.joinedAt), Long.valueOf(this.updatedAt));
    }
}

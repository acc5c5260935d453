/*
 * Immutable value key made from seven group state fields, with equality and hashing over all of
 * them. Two keys are equal only when every field matches, so it works as a map key or for
 * detecting a change. equals calls selfIconUrl.equals and groupAlias.equals directly, so both must
 * be non-null on the key it is called on. profileState and groupVersion may be null on either side
 * because they are compared through Objects.equals.
 */
package app.ui;

import java.util.Objects;

import app.chat2.SyncRequestKey;

public final class GroupStateKey {
    public final int selfIconState;
    public final String selfIconUrl;
    public final String groupAlias;
    public final int groupMemberCount;
    public final boolean hasMoreMembers;
    public final SyncRequestKey profileState;
    public final String groupVersion;

    public GroupStateKey(
            int selfIconState,
            String selfIconUrl,
            String groupAlias,
            int groupMemberCount,
            boolean hasMoreMembers,
            SyncRequestKey profileState,
            String groupVersion) {
        this.selfIconState = selfIconState;
        this.selfIconUrl = selfIconUrl;
        this.groupAlias = groupAlias;
        this.groupMemberCount = groupMemberCount;
        this.hasMoreMembers = hasMoreMembers;
        this.profileState = profileState;
        this.groupVersion = groupVersion;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof GroupStateKey)) return false;
        GroupStateKey key = (GroupStateKey) other;
        return selfIconState == key.selfIconState
                && groupMemberCount == key.groupMemberCount
                && hasMoreMembers == key.hasMoreMembers
                && selfIconUrl.equals(key.selfIconUrl)
                && groupAlias.equals(key.groupAlias)
                && Objects.equals(profileState, key.profileState)
                && Objects.equals(groupVersion, key.groupVersion);
    }

    @Override
    public final int hashCode() {
        // Hashes the same seven fields that equals compares, which keeps equal keys at equal hash
        // codes.
        return Objects.hash(selfIconState, selfIconUrl, groupAlias, groupMemberCount, hasMoreMembers, profileState,
                groupVersion);
    }
}

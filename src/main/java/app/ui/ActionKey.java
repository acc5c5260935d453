/*
 * Immutable value key pairing an int type with a group member, so the pair can serve as a key in
 * hash-based collections or in equality checks.
 */
package app.ui;

import app.chat2.GroupMember;

import java.util.Objects;

public final class ActionKey {
    public final int type;
    public final GroupMember user;

    public ActionKey(int i, GroupMember groupMember) {
        this.type = i;
        this.user = groupMember;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ActionKey)) {
            return false;
        }
        ActionKey actionKey = (ActionKey) obj;
        // Objects.equals lets two keys with a null member still compare equal when their types
        // match.
        return this.type == actionKey.type && Objects.equals(this.user, actionKey.user);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return Objects.hash(this.type, this.user);
    }
}

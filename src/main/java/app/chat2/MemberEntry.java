/*
 * Pairs a group member with a GroupState value kept alongside it.
 */
package app.chat2;

public final class MemberEntry {
    public final GroupMember member;
    public final GroupState settings;

    public MemberEntry(GroupMember member, GroupState settings) {
        this.member = member;
        this.settings = settings;
    }
}

package app.chat2;

import java.util.Objects;

/**
 * A change of one friend for the cached friend directory (PairHolder kind 27): the friend's new
 * row, or, when the user is no longer a friend, only the user whose row goes away.
 */
public final class DirectoryUpdate {
    /** The friend's direct conversation id; null for a removal. */
    public final String entryId;
    /** The user whose row changes; rows are matched by its user id. */
    public final UserProfile contact;
    public final Presence status;
    public final String remark;
    public final String displayName;
    public final String initial;
    /** Whether the user is blocked; null for a removal. */
    public final Boolean marked;
    /** True when the user is (still) a friend, so the row is replaced rather than removed. */
    public final boolean present;

    public DirectoryUpdate(String entryId, UserProfile contact, Presence status, String remark,
            String displayName, String initial, Boolean marked, boolean present) {
        this.entryId = entryId;
        this.contact = Objects.requireNonNull(contact, "contact");
        this.status = status;
        this.remark = remark;
        this.displayName = displayName;
        this.initial = initial;
        this.marked = marked;
        this.present = present;
    }

    /** The new row of a friend, taken from its directory row. */
    public static DirectoryUpdate of(ChatMember member) {
        return new DirectoryUpdate(member.conversationId, member.user, member.presence, member.remark,
                member.displayName, member.initial, member.blocked, true);
    }

    /** The removal of a user who is no longer a friend. */
    public static DirectoryUpdate removed(UserProfile user) {
        return new DirectoryUpdate(null, user, null, null, null, null, null, false);
    }

    public boolean isPresent() {
        return present;
    }
}

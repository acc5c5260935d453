package app.chat2;

import app.compat.CompatHelper;
import java.util.Comparator;

/**
 * Kind 0 orders group members by role, then by name; kinds 1 and 2 put pinned
 * conversations first, then the most recent; any other kind orders messages by sequence.
 * Kind 14 orders notices newest first; 15 and 17 friends, 16 group members and 18 index initials
 * follow the directory orders.
 */
public final class ConversationComparator implements Comparator {
    public final int kind;

    public ConversationComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (kind) {
            case 0: {
                GroupMember x = (GroupMember) first;
                GroupMember y = (GroupMember) second;
                // Higher rank sorts first: owner, then admin, then everyone else.
                int ry = y.role == MemberRole.OWNER ? 2 : (y.role == MemberRole.ADMIN ? 1 : 0);
                int rx = x.role == MemberRole.OWNER ? 2 : (x.role == MemberRole.ADMIN ? 1 : 0);
                int cmp = Integer.compare(ry, rx);
                if (cmp != 0) return cmp;
                String nx = x.user.nickname, ny = y.user.nickname;
                // Names then sort longest first, and equal lengths in descending order. For
                // example, Bobby comes before Bob, which comes before Ann.
                cmp = Integer.compare(ny.length(), nx.length());
                return cmp != 0 ? cmp : ny.compareTo(nx);
            }
            case 1: {
                Conversation x = (Conversation) first;
                Conversation y = (Conversation) second;
                // Pinned first, then the newest lastMessageTime first.
                if (x.pinned != y.pinned) return x.pinned ? -1 : 1;
                return Long.compare(y.lastMessageTime, x.lastMessageTime);
            }
            // Same ordering as kind 1.
            case 2: {
                Conversation x = (Conversation) first;
                Conversation y = (Conversation) second;
                if (x.pinned != y.pinned) return x.pinned ? -1 : 1;
                return Long.compare(y.lastMessageTime, x.lastMessageTime);
            }
            // Friend requests and invitations, newest change first (NoticeListFragment, the notice
            // page merge); equal times put the higher notice id first.
            case 14: {
                SocialNotice x = (SocialNotice) first;
                SocialNotice y = (SocialNotice) second;
                int cmp = Long.compare(y.updatedAt, x.updatedAt);
                return cmp != 0 ? cmp : CompatHelper.compareByLengthThenValue(y.noticeId, x.noticeId);
            }
            // Friends of the contacts directory after a local update, in the server's order.
            case 15:
            case 17:
                return compareContacts((ChatMember) first, (ChatMember) second);
            // Group members after a bulk change: owner, admins, then everyone else, each by name.
            case 16:
                return compareMembers((GroupMember) first, (GroupMember) second);
            // Index initials: A to Z, "#" last.
            case 18:
                return ChatMember.compareIds((String) first, (String) second);
            // Any other kind expects Message instances, and other types throw ClassCastException.
            default: {
                Message2 x = (Message2) first;
                Message2 y = (Message2) second;
                return CompatHelper.compareByLengthThenValue(x.conversationSeq, y.conversationSeq);
            }
        }
    }

    /**
     * The friend directory's order, as the server sends it: by initial ("#" last), then by display
     * name ignoring case, then by user id.
     */
    public static int compareContacts(ChatMember x, ChatMember y) {
        int cmp = ChatMember.compareIds(x.initial, y.initial);
        if (cmp != 0) return cmp;
        cmp = x.displayName.toLowerCase(java.util.Locale.ROOT).compareTo(y.displayName.toLowerCase(java.util.Locale.ROOT));
        return cmp != 0 ? cmp : x.user.userId.compareTo(y.user.userId);
    }

    /** Owner, then admins, then members; within a role by display name ignoring case, then user id. */
    public static int compareMembers(GroupMember x, GroupMember y) {
        int rx = x.role == MemberRole.OWNER ? 2 : (x.role == MemberRole.ADMIN ? 1 : 0);
        int ry = y.role == MemberRole.OWNER ? 2 : (y.role == MemberRole.ADMIN ? 1 : 0);
        int cmp = Integer.compare(ry, rx);
        if (cmp != 0) return cmp;
        cmp = x.displayName.toLowerCase(java.util.Locale.ROOT).compareTo(y.displayName.toLowerCase(java.util.Locale.ROOT));
        return cmp != 0 ? cmp : x.user.userId.compareTo(y.user.userId);
    }
}

package app.chat2;

import app.compat.CompatHelper;
import java.util.Comparator;

/**
 * Kind 0 orders group members by role, then by name; kinds 1 and 2 put pinned
 * conversations first, then the most recent; any other kind orders messages by sequence.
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
                String nx = x.user.name, ny = y.user.name;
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
            // Any other kind expects Message instances, and other types throw ClassCastException.
            default: {
                Message x = (Message) first;
                Message y = (Message) second;
                return CompatHelper.compareByLengthThenValue(x.conversationSeq, y.conversationSeq);
            }
        }
    }
}

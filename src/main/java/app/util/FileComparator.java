package app.util;

import java.io.File;
import java.util.Comparator;

import app.auth.PendingCall;
import app.chat2.ChatMember;
import app.chat2.ConversationComparator;

/**
 * The app's sort orders, chosen by kind: 14 pending call pushes, newest received first (the call
 * push queue keeps the first eight); 18 contact index initials, A to Z with "#" last; 19 cached
 * friends in directory order (ConversationComparator.compareContacts); 20, 22, 23
 * and 24 cache files, oldest first (the cache trimmers delete from the front).
 */
public final class FileComparator implements Comparator<Object> {
    public final int kind;

    public FileComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object left, Object right) {
        switch (kind) {
            case 14:
                return Long.compare(((PendingCall) right).receivedAt, ((PendingCall) left).receivedAt);
            case 18:
                return ChatMember.compareIds((String) left, (String) right);
            case 19:
                return ConversationComparator.compareContacts((ChatMember) left, (ChatMember) right);
            case 20:
            case 22:
            case 23:
            case 24:
                return Long.compare(((File) left).lastModified(), ((File) right).lastModified());
            default:
                throw new IllegalStateException("No sort order of kind " + kind);
        }
    }
}

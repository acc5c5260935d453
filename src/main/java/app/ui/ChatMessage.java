package app.ui;

import app.chat2.ChatMember;

/**
 * One row of the contacts tab (FriendsAdapter mode 0). type is also the view type: 1 new friends,
 * 2 groups, 3 initial header, 4 friend, 5 empty state, 6 footer.
 */
public final class ChatMessage {
    public final int type;
    /** Stable key of the row; the adapter's item id is a hash of it. */
    public final String key;
    /** The initial of a header row (type 3), null for the other rows. */
    public final String title;
    /** The friend of a type 4 row, null for the other rows. */
    public final ChatMember member;
    /** Footer state: 2 loading more, 3 loading more failed. */
    public final int state;
    /** Badge count of the new-friends row (type 1). */
    public final int count;

    public ChatMessage(int type, String key, String title, ChatMember member, int state, int count) {
        this.type = type;
        this.key = key;
        this.title = title;
        this.member = member;
        this.state = state;
        this.count = count;
    }
}

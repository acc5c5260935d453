package app.chat2;

import app.chat.ChatSessionHolder;
import app.util.Strings;

import java.util.List;

/**
 * Field values for one conversation row. members and tags go through Strings.copyOf, while
 * settings is stored as passed.
 */
public final class ConversationRecord2 {
    public final String id;
    public final Conversation type;
    public final List members;
    public final int unreadCount;
    public final boolean muted;
    public final boolean pinned;
    public final String title;
    public final String subtitle;
    public final long updatedAt;
    public final List tags;
    public final ChatSessionHolder settings;

    public ConversationRecord2(String id, Conversation type, List members, int unreadCount, boolean muted,
                              boolean pinned, String title, String subtitle, long updatedAt,
                              List tags, ChatSessionHolder settings) {
        this.id = id;
        this.type = type;
        this.members = Strings.copyOf(members);
        this.unreadCount = unreadCount;
        this.muted = muted;
        this.pinned = pinned;
        this.title = title;
        this.subtitle = subtitle;
        this.updatedAt = updatedAt;
        this.tags = Strings.copyOf(tags);
        this.settings = settings;
    }
}

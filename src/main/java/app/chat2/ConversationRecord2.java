package app.chat2;


import java.util.List;

/**
 * Field values for one conversation row. members and tags go through ListUtils.unmodifiableCopy, while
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
    public final Triple settings;

    public ConversationRecord2(String id, Conversation type, List members, int unreadCount, boolean muted,
                              boolean pinned, String title, String subtitle, long updatedAt,
                              List tags, Triple settings) {
        this.id = id;
        this.type = type;
        this.members = ListUtils.unmodifiableCopy(members);
        this.unreadCount = unreadCount;
        this.muted = muted;
        this.pinned = pinned;
        this.title = title;
        this.subtitle = subtitle;
        this.updatedAt = updatedAt;
        this.tags = ListUtils.unmodifiableCopy(tags);
        this.settings = settings;
    }
}

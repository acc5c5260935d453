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
    /**
     * The same values under the names of the message-list page this record is (the message-list
     * parser builds it; the load reducer, the timeline and the diagnostics read it): id, type,
     * members, unreadCount, muted, pinned, title, subtitle, updatedAt, tags and settings, in order.
     */
    public final String conversationId;
    public final Conversation conversation;
    public final List messages;
    /** 1 latest, 2 before, 3 after, 4 around, 5 reset, 6 unchanged. */
    public final int mode;
    public final boolean hasOlder;
    public final boolean hasNewer;
    public final String beforeSeq;
    public final String afterSeq;
    public final long deletionRevision;
    public final List<String> issues;
    public final Triple summaryChange;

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
        this.conversationId = id;
        this.conversation = type;
        this.messages = this.members;
        this.mode = unreadCount;
        this.hasOlder = muted;
        this.hasNewer = pinned;
        this.beforeSeq = title;
        this.afterSeq = subtitle;
        this.deletionRevision = updatedAt;
        this.issues = this.tags;
        this.summaryChange = settings;
    }
}

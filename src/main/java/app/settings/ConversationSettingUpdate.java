package app.settings;

/**
 * One change of a conversation's state for the current user, sent as POST
 * /app/sdk/conversations/state. action: 1 read (readSeq), 2 unread, 3 announcement read
 * (announcementUpdatedAt), 4 pin (value), 5 mute (value), 6 hide, 7 post permission (value),
 * 8 invite permission (value). Fields not used by an action are null.
 */
public final class ConversationSettingUpdate {
    public final int action;
    /** Read position for action 1 (decimal string). */
    public final String readSeq;
    /** Announcement version read, for action 3. */
    public final Long announcementUpdatedAt;
    /** On/off for the switch actions. */
    public final Boolean value;

    public ConversationSettingUpdate(int action, String readSeq, Long announcementUpdatedAt, Boolean value) {
        this.action = action;
        this.readSeq = readSeq;
        this.announcementUpdatedAt = announcementUpdatedAt;
        this.value = value;
    }

    public static ConversationSettingUpdate readUpTo(String lastSeq) {
        return new ConversationSettingUpdate(1, lastSeq, null, null);
    }

    public static ConversationSettingUpdate pinned(boolean pinned) {
        return new ConversationSettingUpdate(4, null, null, pinned);
    }

    public static ConversationSettingUpdate muted(boolean muted) {
        return new ConversationSettingUpdate(5, null, null, muted);
    }

    public static ConversationSettingUpdate postPermission(boolean allowed) {
        return new ConversationSettingUpdate(7, null, null, allowed);
    }

    public static ConversationSettingUpdate invitePermission(boolean allowed) {
        return new ConversationSettingUpdate(8, null, null, allowed);
    }

    /** A read-position update (queued read requests merge by the newer position). */
    public boolean hasValue() {
        return readSeq != null;
    }
}

package app.chat2;

/**
 * The timeline a message change (a recall or delete reply) left behind, as it is saved to the
 * timeline cache and shown by the open chat.
 */
public final class ChangeSet {
    public final ConversationSnapshot3 timeline;

    public ChangeSet(ConversationSnapshot3 timeline) {
        this.timeline = timeline;
    }
}

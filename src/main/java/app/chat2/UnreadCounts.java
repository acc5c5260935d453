package app.chat2;

/**
 * Unread totals of the account as the server reports them: unread messages over all conversations
 * and pending social notices, each already clamped by the server to 0..100.
 */
public final class UnreadCounts {
    public final int messages;
    public final int notices;

    public UnreadCounts(int messages, int notices) {
        this.messages = messages;
        this.notices = notices;
    }
}

package app.chat2;

/**
 * Receives the unread totals (messages over all conversations, pending friend notices) whenever
 * they change; registered through ImFacade.addListener by the main screen's badges and the
 * contacts list.
 */
public interface UnreadCountListener {

    /**
     * Called on the main thread with the new totals.
     */
    void onUnreadCount(UnreadCounts unreadCount);
}

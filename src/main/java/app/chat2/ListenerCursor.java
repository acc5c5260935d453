/*
 * Holds the sequence number ConversationPage assigns a listener at registration.
 */
package app.chat2;

public final class ListenerCursor {
    public final long position;
    public long lastSeen;

    public ListenerCursor(long position) {
        this.position = position;
    }
}

package app.send;

import app.chat2.ConversationSession;
import app.chat2.ErrorCallback;
import app.chat2.ProtocolException;

/**
 * Result of a contact-card send. Once the card went out, the note typed with it follows as a text
 * message of its own; then the card's result is passed on to the send callback. A failed card
 * sends no note.
 */
public final class FollowUpCallback implements ErrorCallback {
    public final ConversationSession chat;
    public final ErrorCallback next;
    /** Note to send after the card; null when none was typed. */
    public final String note;
    /** Callback kind as the chat creates it (21). */
    public final int kind;

    public FollowUpCallback(ConversationSession chat, ErrorCallback next, String note, int kind) {
        this.chat = chat;
        this.next = next;
        this.note = note;
        this.kind = kind;
    }

    @Override
    public void onError(ProtocolException error) {
        if (error == null && note != null) {
            try {
                chat.sendText(note, null);
            } catch (ProtocolException noteError) {
                next.onError(noteError);
            }
        }
        next.onError(error);
    }
}

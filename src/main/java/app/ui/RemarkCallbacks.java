/*
 * Binds a ConversationFragment as the owner for EmojiCallback and MarkerInterface; the class body
 * only stores that reference.
 */
package app.ui;

public final class RemarkCallbacks implements EmojiCallback, MarkerInterface {
    public final ConversationFragment owner;

    public RemarkCallbacks(ConversationFragment owner) {
        this.owner = owner;
    }
}

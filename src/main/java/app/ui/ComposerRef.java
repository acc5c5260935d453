/*
 * Holds a conversation fragment so it can be passed around as one object.
 */
package app.ui;

public final class ComposerRef {

    public final ConversationFragment composer;

    public ComposerRef(ConversationFragment composer) {
        this.composer = composer;
    }

}

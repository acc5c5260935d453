package app.ui;

/**
 * Carries the chat screen to a posted task (DispatchTask3 kind 18, the scroll-idle check), which
 * acts only while the screen still shows the same message list.
 */
public final class ConversationHolder {
    public final ConversationFragment fragment;

    public ConversationHolder(ConversationFragment fragment) {
        this.fragment = fragment;
    }
}

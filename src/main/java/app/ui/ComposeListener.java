package app.ui;

/**
 * Action holder of the chat's "+" panel (PopoFunctionPanelView.actions): the panel's item
 * listeners (FunctionPanelClickListener) reach the chat screen through it.
 */
public final class ComposeListener implements MarkerInterface {
    public final ConversationFragment owner;

    public ComposeListener(ConversationFragment owner) {
        this.owner = owner;
    }
}

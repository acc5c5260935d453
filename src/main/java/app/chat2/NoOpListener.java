/*
 * Stateless singleton SessionCallback whose three methods do nothing, so failures, opens and
 * closes are dropped.
 */
package app.chat2;

public enum NoOpListener implements SessionCallback {

    INSTANCE;

    @Override
    public final void onFailure(final ProtocolException error) {
    }

    @Override
    public final void onOpened(final ConversationSnapshot3 snapshot) {
    }

    @Override
    public final void onClosed(final ConversationSnapshot3 snapshot) {
    }
}

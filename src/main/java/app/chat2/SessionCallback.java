/*
 * Callbacks for a session that opens or closes with a snapshot, or fails.
 */
package app.chat2;

public interface SessionCallback {
    void onOpened(ConversationSnapshot3 snapshot);

    void onClosed(ConversationSnapshot3 snapshot);

    void onFailure(ProtocolException error);
}

package app.chat2;

/** Waits for the reply of a queued conversation-state request (HomeSnapshotStore 22). */
public interface ConversationStateListener {
    void onState(ReadStateChange change);
}

package app.chat2;

/**
 * The answer to a friend request sent with a message (friend operation 4, ChatSdkDispatcher 28):
 * accepted when the two users are friends now, updated when the request was stored or changed.
 */
public final class VerificationResult {
    public final boolean accepted;
    public final boolean updated;

    public VerificationResult(boolean accepted, boolean updated) {
        this.accepted = accepted;
        this.updated = updated;
    }
}

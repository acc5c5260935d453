package app.chat2;

/**
 * A friend-request operation's reply that carries, besides the unread notice count the home
 * snapshot takes (HomeSnapshotStore default kind), a token the client applies after the count
 * (ChatClient.applyToken).
 */
public final class PickerActions {
    /** Pending social notices after the operation, as the server counts them. */
    public final int unreadCount;
    public final AuthToken token;

    public PickerActions(int unreadCount, AuthToken token) {
        this.unreadCount = unreadCount;
        this.token = token;
    }
}

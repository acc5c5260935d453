package app.chat2;

/**
 * One user invited into a group: the user id and the request id that makes a repeated invite of
 * the same user idempotent (address is the same request id, as the group page reads it).
 */
public final class GroupInvitation {
    public final String userId;
    public final String requestId;
    public final String address;

    public GroupInvitation(String userId, String requestId) {
        this.userId = userId;
        this.requestId = requestId;
        this.address = requestId;
    }
}

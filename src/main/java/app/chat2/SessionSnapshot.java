package app.chat2;

/**
 * The page state of a profile session (FriendProfileSession, GroupProfileSession): the loaded
 * payload with the flags of the work in flight. A session replaces it whole on every change and
 * bumps timestamp, so a listener can drop a snapshot older than the session's current one.
 */
public final class SessionSnapshot {
    /** Grows by one with every snapshot a session makes; deliveries compare it with the current one. */
    public final long timestamp;
    /** The loaded model (GroupState or ConversationProfile), null until the first load. */
    public final Object payload;
    /** Loading: set until the first remote answer arrives. */
    public final boolean isMuted;
    /** A reload (commit) or another whole-profile operation is in flight. */
    public final boolean isHeld;
    /** The first text field (group name, friend operation) is being saved. */
    public final boolean isRinging;
    /** The second text field (group remark) is being saved. */
    public final boolean isConnecting;
    /** The third text field (group announcement, friend report) is being saved. */
    public final boolean isActive;
    /** The session is open; once cleared every operation is refused. */
    public final boolean isVideo;
    /** The operation that failed last (one-based), 16 once the session was reset, 0 when none. */
    public final int state;
    /** The failure of that operation, or null. */
    public final ProtocolException error;

    public SessionSnapshot(long timestamp, Object payload, boolean isMuted, boolean isHeld, boolean isRinging,
            boolean isConnecting, boolean isActive, boolean isVideo, int state, ProtocolException error) {
        this.timestamp = timestamp;
        this.payload = payload;
        this.isMuted = isMuted;
        this.isHeld = isHeld;
        this.isRinging = isRinging;
        this.isConnecting = isConnecting;
        this.isActive = isActive;
        this.isVideo = isVideo;
        this.state = state;
        this.error = error;
    }

    /** True while one of the text fields is being saved; the sessions refuse other work meanwhile. */
    public boolean isBusy() {
        return isRinging || isConnecting || isActive;
    }
}

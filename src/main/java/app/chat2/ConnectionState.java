package app.chat2;

import app.dispatch.VoiceRecorder;
import app.auth.HostApiClient;

/**
 * The final fields describe one connection attempt. socket, cancelable, timeout and connected are
 * filled in after construction.
 */
public final class ConnectionState {
    public final HostApiClient user;
    public final long sessionId;
    public final String url;
    public final String protocol;
    public final String origin;
    public final VoiceRecorder owner;
    public final Object lock = new Object();
    public SocketConnection socket;
    public Cancellable cancelable;
    public ChatSdkDispatcher timeout;
    public final long deadline;
    public boolean connected;

    public ConnectionState(HostApiClient user, long sessionId, String url, String protocol, String origin, VoiceRecorder owner, long deadline) {
        this.user = user;
        this.sessionId = sessionId;
        this.url = url;
        this.protocol = protocol;
        this.origin = origin;
        this.owner = owner;
        this.deadline = deadline;
    }
}

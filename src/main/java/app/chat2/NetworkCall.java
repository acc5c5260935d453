package app.chat2;

import java.util.Objects;

/**
 * The HTTP call of one friend-request operation while it runs. A FriendRequestCenter that closes
 * takes it from its operations and has the client cancel it, so no late reply reaches a listener.
 */
public final class NetworkCall implements Cancellable {
    /** The request in flight; cancelling it disconnects it and drops its reply. */
    public final Cancellable request;

    public NetworkCall(Cancellable request) {
        this.request = Objects.requireNonNull(request, "request");
    }

    @Override
    public void cancel() {
        request.cancel();
    }
}

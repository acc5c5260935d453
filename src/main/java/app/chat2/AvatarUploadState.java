package app.chat2;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A running group avatar upload (ActionTask 1). request is the group-operation callback
 * (ChatSdkDispatcher 7 over the group's ResultCallback) that hears the group after the change;
 * connection is the upload's HTTP connection while it is open, so cancel can close it at once.
 */
public final class AvatarUploadState implements Cancellable {
    public final ChatSdkDispatcher request;
    public final AtomicBoolean cancelled = new AtomicBoolean();
    public volatile HttpURLConnection connection;

    public AvatarUploadState(ChatSdkDispatcher request) {
        this.request = request;
    }

    /** Stops the upload: no callback runs after this, and an open connection is closed. */
    @Override
    public void cancel() {
        if (cancelled.compareAndSet(false, true)) {
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }
    }
}

package app.request;

import app.chat2.AuthResultCallback;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One request for an IM auth session, as AuthRequestManager runs it: the client generation and key
 * it was made for, the callbacks waiting on it, and its timeout. completed (also read as handled)
 * lets a result, a failure and the timeout finish it only once; key is also read as requestId.
 * The mutable fields are guarded by the manager's lock.
 */
public final class AuthRequest {
    public final long generation;
    public final String key;
    public final String requestId;
    public final ArrayList<AuthResultCallback> callbacks = new ArrayList<>();
    public final AtomicBoolean completed = new AtomicBoolean();
    public final AtomicBoolean handled = completed;
    /** Set when a newer generation superseded the request; its callbacks are then dropped. */
    public boolean cancelled;
    /** The armed timeout (a Cancellable), cleared when the request completes. */
    public Object timeout;

    public AuthRequest(long generation, String key, AuthResultCallback firstCallback) {
        this.generation = generation;
        this.key = key;
        this.requestId = key;
        callbacks.add(firstCallback);
    }
}

package app.chat2;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One request of a SyncManager. The result and the failure of a request can race (ChatSdkDispatcher
 * 10 and 15); done lets only the first of them complete it.
 */
public final class SyncRequest {
    /** Set once, by whichever outcome arrives first. */
    public final AtomicBoolean done = new AtomicBoolean();
}

package app.chat2;

import java.util.ArrayList;

/**
 * A read of one cached timeline (ConversationStore mode 0, keyed by owner and conversation) with
 * the subscribers waiting for it. It belongs to the session generation (epoch) it started in.
 */
public final class PendingRequest {
    public final long epoch;
    public final CacheKey key;
    /** Waiters, added under the store's lock. */
    public final ArrayList<Waiter> waiters = new ArrayList<>();

    public PendingRequest(long epoch, CacheKey key) {
        this.epoch = epoch;
        this.key = key;
    }
}

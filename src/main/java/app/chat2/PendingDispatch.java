/*
 * Delivers a group member update to one listener of a ForwardSession, but only after checking that
 * the update is still wanted.
 */
package app.chat2;

import java.util.List;

import app.ui.MemberListUpdater;

public final class PendingDispatch implements Runnable {
    public final ForwardSession owner;
    public final MemberListUpdater callback;
    public final long generation;
    public final long version;
    public final List expected;
    public final List results;

    public PendingDispatch(ForwardSession owner, MemberListUpdater callback, long generation,
                           long version, List expected, List results) {
        this.owner = owner;
        this.callback = callback;
        this.generation = generation;
        this.version = version;
        this.expected = expected;
        this.results = results;
    }

    @Override
    public final void run() {
        ForwardSession outer = owner;
        MemberListUpdater currentCallback = callback;
        long currentGeneration = generation;
        long currentVersion = version;
        List currentExpected = expected;
        List currentResults = results;
        // All checks run under the session lock: the session must be open, the callback still
        // registered under the same generation, the sequence unchanged and targets the very same
        // list object. Any mismatch means a newer state replaced this one, so the update is
        // dropped.
        synchronized (outer.lock) {
            Long registeredGeneration = (Long) outer.listeners.get(currentCallback);
            if (!outer.open || registeredGeneration == null ||
                    registeredGeneration.longValue() != currentGeneration ||
                    outer.sequence != currentVersion ||
                    outer.targets != currentExpected) return;
        }
        // Called outside the lock; a RuntimeException thrown by the listener is discarded.
        try {
            currentCallback.onGroupMembersUpdated(currentExpected, currentResults);
        } catch (RuntimeException ignored) {
        }
    }
}

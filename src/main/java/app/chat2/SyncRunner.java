/*
 * Gates home-snapshot loads and saves on the current configuration revision and queues them on
 * ExecutorHolder's single worker thread, which runs them one at a time in submission order. lock
 * guards appliedRevision and the two sequence counters. Each load stamps its SyncTask with a fresh
 * value from requestSequence, and each save stamps its task from completedSequence. Calls for any
 * revision other than appliedRevision are dropped. appliedRevision starts at 0, so nothing is
 * queued until observeRevision runs.
 */
package app.chat2;

import app.home.sync.HomeSnapshotStore;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

public final class SyncRunner {
    public final HomeSnapshotStore owner;
    public final ExecutorService executor;
    public final Object lock = new Object();
    public long appliedRevision;
    public long requestSequence;
    public long completedSequence;

    public SyncRunner(HomeSnapshotStore owner) {
        this.owner = owner;
        executor = Objects.requireNonNull(ExecutorHolder.executor, "executor");
    }

    /** Moves to a newer revision and invalidates work started for older ones. */
    public void observeRevision(long configurationRevision) {
        synchronized (lock) {
            // Only forward moves count. From 3, observing 5 sets 5 and bumps both counters, while
            // a later 4 is ignored.
            if (configurationRevision > appliedRevision) {
                appliedRevision = configurationRevision;
                requestSequence += 1L;
                completedSequence += 1L;
            }
        }
    }

    public void loadHome(long configurationRevision, String serverUrl, String userId, SnapshotListener listener) {
        Objects.requireNonNull(serverUrl, "serverUrl");
        Objects.requireNonNull(userId, "userId");
        UserIdentity expectedIdentity;
        try {
            expectedIdentity = UserIdentity.create(serverUrl, userId);
        } catch (ProtocolException ignored) {
            // If UserIdentity.create rejects the identity, the call ends silently. The listener is
            // not called on this path or when the revision does not match.
            return;
        }
        long sequence;
        synchronized (lock) {
            if (appliedRevision != configurationRevision) {
                return;
            }
            sequence = requestSequence + 1L;
            requestSequence = sequence;
        }
        try {
            executor.execute(new SyncTask(
                    this, configurationRevision, sequence, expectedIdentity, listener, 1));
        } catch (RejectedExecutionException ignored) {
            // If the executor refuses the task, the listener receives null on the calling thread.
            listener.onSnapshotLoaded(null);
        }
    }

    /** Saves a snapshot in FIFO order with other sync tasks. */
    public void saveSnapshot(long configurationRevision, String serverUrl, String userId, HomeSnapshot snapshot) {
        Objects.requireNonNull(serverUrl, "serverUrl");
        Objects.requireNonNull(userId, "userId");
        Objects.requireNonNull(snapshot, "snapshot");
        UserIdentity expectedIdentity;
        try {
            expectedIdentity = UserIdentity.create(serverUrl, userId);
        } catch (ProtocolException ignored) {
            return;
        }
        long sequence;
        synchronized (lock) {
            if (appliedRevision != configurationRevision) {
                return;
            }
            // A save also bumps requestSequence, so a load sequence handed out before it is no
            // longer the newest request.
            requestSequence += 1L;
            sequence = completedSequence + 1L;
            completedSequence = sequence;
        }
        try {
            executor.execute(new SyncTask(
                    this, configurationRevision, sequence, expectedIdentity, snapshot, 2));
        } catch (RejectedExecutionException ignored) {
        }
    }

}

package app.chat2;

import java.io.IOException;

/**
 * Disk work of the client's caches, run on their executor, chosen by kind: 1 loads the cached
 * home snapshot of a user (SyncRunner), 2 saves it, 3 saves a conversation's timeline
 * (ConversationStore mode 0). Each checks first that it is still the latest work of its kind, so
 * work queued behind a newer request or another revision does nothing.
 */
public final class SyncTask implements Runnable {
    public final int kind;
    public final Object owner;
    /** Kinds 1 and 2: the home cache revision; kind 3: the session epoch. */
    public final long revision;
    public final long sequence;
    /** Kinds 1 and 2: the UserIdentity; kind 3: the CacheKey. */
    public final Object key;
    /** Kind 1: the SnapshotListener; kind 2: the HomeSnapshot; kind 3: the ConversationSnapshot3. */
    public final Object payload;

    public SyncTask(Object owner, long revision, long sequence, Object key, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.revision = revision;
        this.sequence = sequence;
        this.key = key;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                SyncRunner runner = (SyncRunner) owner;
                SnapshotListener listener = (SnapshotListener) payload;
                HomeSnapshot snapshot = null;
                if (isLatestLoad(runner)) {
                    snapshot = runner.owner.loadSnapshot((UserIdentity) key);
                }
                // A load that another request replaced meanwhile reports nothing.
                listener.onSnapshotLoaded(isLatestLoad(runner) ? snapshot : null);
                return;
            }
            case 2: {
                SyncRunner runner = (SyncRunner) owner;
                synchronized (runner.lock) {
                    if (runner.appliedRevision != revision || runner.completedSequence != sequence) {
                        return;
                    }
                }
                try {
                    runner.owner.saveSnapshot((UserIdentity) key, (HomeSnapshot) payload);
                } catch (IOException ignored) {
                    // The cache is best effort: the server's snapshot arrives with the next sync.
                }
                return;
            }
            case 3: {
                ConversationStore store = (ConversationStore) owner;
                CacheKey cacheKey = (CacheKey) key;
                if (!store.isPendingCurrent(revision, sequence, cacheKey)) {
                    return;
                }
                try {
                    ((ConversationSyncClient) store.client).save(cacheKey.endpoint, cacheKey.name,
                            (ConversationSnapshot3) payload);
                } catch (IOException ignored) {
                    // A timeline that could not be written is loaded from the server next time.
                } finally {
                    store.clearPendingKey(revision, sequence, cacheKey);
                }
                return;
            }
            default:
                throw new IllegalStateException("Sync task kind " + kind + " has no work");
        }
    }

    private boolean isLatestLoad(SyncRunner runner) {
        synchronized (runner.lock) {
            return runner.appliedRevision == revision && runner.requestSequence == sequence;
        }
    }
}

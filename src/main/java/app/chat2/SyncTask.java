package app.chat2;

import java.io.IOException;

import app.ui.FragmentHolder;

/**
 * Disk work of the client's caches, run on their executor, chosen by kind: 1 loads the cached
 * home snapshot of a user (SyncRunner), 2 saves it, 3 saves a conversation's timeline
 * (ConversationStore mode 0). Each checks first that it is still the latest work of its kind, so
 * work queued behind a newer request or another revision does nothing. Kinds 0 and 5 run on the
 * main thread and deliver a result to one registered listener, only if it is still registered under
 * the same token and nothing newer replaced the result meanwhile: 0 a forward session's search
 * targets (ConversationSnapshot2) to a forward screen (FragmentHolder), 5 a search session's
 * results (SearchResults) to a ResultHandler.
 */
public final class SyncTask implements Runnable {
    public final int kind;
    public final Object owner;
    /** Kinds 1 and 2: the home cache revision; kind 3: the session epoch; kinds 0 and 5: the token. */
    public final long revision;
    public final long sequence;
    /** Kinds 1 and 2: the UserIdentity; kind 3: the CacheKey; kinds 0 and 5: the listener. */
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

    /** Kinds 0 and 5: `version` is the session's generation (0) or revision (5) at posting. */
    public SyncTask(Object owner, Object listener, long token, long version, Object payload, int kind) {
        this(owner, token, version, listener, payload, kind);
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
            case 0: {
                ForwardSession session = (ForwardSession) owner;
                FragmentHolder holder = (FragmentHolder) key;
                synchronized (session.lock) {
                    Long registered = (Long) session.subscriptions.get(holder);
                    if (!session.open || registered == null || registered != revision
                            || session.generation != sequence) {
                        return;
                    }
                }
                holder.fragment.onSearchTargets((ConversationSnapshot2) payload);
                return;
            }
            case 5: {
                SearchSession session = (SearchSession) owner;
                ResultHandler handler = (ResultHandler) key;
                synchronized (session.lock) {
                    Long registered = session.listeners.get(handler);
                    if (!session.open || registered == null || registered != revision
                            || session.revision != sequence) {
                        return;
                    }
                }
                handler.dispatch((SearchResults) payload);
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

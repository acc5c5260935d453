package app.chat2;

/**
 * A timeline after a change was applied, and whether the change showed the timeline had fallen
 * behind the server (its conversation row is newer than the page that was applied), so a fresh
 * load of the latest page is due.
 */
public final class SnapshotUpdate {
    public final ConversationSnapshot3 snapshot;
    public final boolean changed;

    public SnapshotUpdate(ConversationSnapshot3 snapshot, boolean changed) {
        this.snapshot = snapshot;
        this.changed = changed;
    }
}

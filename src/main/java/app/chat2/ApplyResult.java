package app.chat2;

/**
 * What applying a recall or delete reply to the timelines did: the changed timeline, and whether
 * the conversation's messages must be loaded again because the reply shows deletions the timeline
 * missed.
 */
public final class ApplyResult {
    public final ChangeSet changes;
    public final boolean reloadNeeded;

    public ApplyResult(ChangeSet changes, boolean reloadNeeded) {
        this.changes = changes;
        this.reloadNeeded = reloadNeeded;
    }
}

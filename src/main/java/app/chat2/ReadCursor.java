package app.chat2;

/**
 * The open chat's handle on the read tracker: it reports the newest message the user has seen
 * while the chat shows its newest messages (enabled), and stops counting once closed or once the
 * tracker moved to another chat or connection generation (version no longer current).
 */
public final class ReadCursor {
    public final ReadPositionTracker tracker;
    /** The connection generation the cursor belongs to. */
    public final long contactId;
    /** The tracker state it belongs to; -1 for a cursor made for a stale generation. */
    public final long version;
    public final String conversationId;
    public boolean closed;

    public ReadCursor(ReadPositionTracker tracker, long contactId, long version, String conversationId) {
        this.tracker = tracker;
        this.contactId = contactId;
        this.version = version;
        this.conversationId = conversationId;
    }

    /** Turns read reporting on (the chat is at its bottom) or off. */
    public void setEnabled(boolean enabled) {
        synchronized (tracker.lock) {
            if (!closed && tracker.isCurrent(this)) {
                ((ReadState) tracker.pending).enabled = enabled;
            }
        }
    }

    /**
     * A read position saved on this device (a checkpoint) that the server may not know yet: it
     * becomes the latest seen position when newer, so the next report sends it.
     */
    public void setPending(String seq) {
        if (seq == null) {
            return;
        }
        synchronized (tracker.lock) {
            if (closed || !tracker.isCurrent(this)) {
                return;
            }
            ReadState state = (ReadState) tracker.pending;
            if (state.latestSeq == null || ReadPositionTracker.compareConversationIds(seq, state.latestSeq) > 0) {
                state.latestSeq = seq;
            }
        }
    }

    /**
     * The user has seen the messages up to seq. The position is saved on this device at once and
     * sent to the server when it is past the confirmed one, or when the server still counts
     * unread messages (hasUnread).
     */
    public void updateReadSeq(String seq, boolean hasUnread) {
        ReadPosition position = null;
        synchronized (tracker.lock) {
            if (closed || !tracker.isCurrent(this)) {
                return;
            }
            ReadState state = (ReadState) tracker.pending;
            if (!state.enabled) {
                return;
            }
            if (state.latestSeq == null || ReadPositionTracker.compareConversationIds(seq, state.latestSeq) > 0) {
                state.latestSeq = seq;
            }
            // The same position already on its way is not sent twice.
            boolean awaiting = !state.fetching && state.latestSeq.equals(state.pendingSeq);
            if (!awaiting && (hasUnread || ReadPositionTracker.compareConversationIds(state.latestSeq, state.confirmedSeq) > 0)) {
                // With unread messages left on the server the position goes out even when it was
                // confirmed before, so the server's count is corrected.
                state.pendingSeq = state.latestSeq;
                state.fetching = false;
                position = new ReadPosition(state, state.latestSeq);
            }
        }
        tracker.notifyRead(this, seq);
        tracker.submitRead(position);
    }

    /** Detaches the cursor; a position not sent yet still goes out. */
    public void close() {
        synchronized (tracker.lock) {
            if (closed) {
                return;
            }
            closed = true;
            if (!tracker.isCurrent(this)) {
                return;
            }
        }
        tracker.clearPending();
    }
}

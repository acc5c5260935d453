package app.chat2;

import java.util.ArrayList;

/**
 * Collects changes for one conversation at one revision. merge fills only listeners, deletions,
 * reactions and readReceipts.
 */
public final class ChangeAccumulator {
    public final long revision;
    public final ArrayList<PendingOperation> listeners;
    public final ArrayList<ChannelState> deletions;
    public final ArrayList<SessionTask> reactions;
    public final ArrayList edits;
    public final ArrayList typingIndicators;
    public final ArrayList<CallRequest> readReceipts;
    public final ArrayList memberUpdates;
    public final ArrayList titleChanges;
    public final ArrayList avatarChanges;
    public final ArrayList muteChanges;
    public final ArrayList pinChanges;
    public final ArrayList draftChanges;
    public final ArrayList tagChanges;
    public final ArrayList settingChanges;
    public final ArrayList lifecycleEvents;
    public final String conversationId;
    public boolean changed;
    public boolean needsRefresh;

    public ChangeAccumulator(long revision, String conversationId) {
        listeners = new ArrayList<>();
        deletions = new ArrayList<>();
        reactions = new ArrayList<>();
        edits = new ArrayList<>();
        typingIndicators = new ArrayList<>();
        readReceipts = new ArrayList<>();
        memberUpdates = new ArrayList<>();
        titleChanges = new ArrayList<>();
        avatarChanges = new ArrayList<>();
        muteChanges = new ArrayList<>();
        pinChanges = new ArrayList<>();
        draftChanges = new ArrayList<>();
        tagChanges = new ArrayList<>();
        settingChanges = new ArrayList<>();
        lifecycleEvents = new ArrayList<>();
        this.revision = revision;
        this.conversationId = conversationId;
    }

    /**
     * The flags are OR-ed, so once set they stay set. Operations are appended even when repeated.
     * Channel states, tasks and call requests are added only if not already present by equals, a
     * linear scan.
     */
    public static void merge(ChangeAccumulator accumulator, boolean changed, boolean needsRefresh, PendingOperation operation, ChannelState channelState, SessionTask task, CallRequest callRequest) {
        accumulator.changed = changed | accumulator.changed;
        accumulator.needsRefresh |= needsRefresh;
        if (operation != null) {
            accumulator.listeners.add(operation);
        }

        if (channelState != null && !accumulator.deletions.contains(channelState)) {
            accumulator.deletions.add(channelState);
        }

        if (task != null && !accumulator.reactions.contains(task)) {
            accumulator.reactions.add(task);
        }

        if (callRequest != null && !accumulator.readReceipts.contains(callRequest)) {
            accumulator.readReceipts.add(callRequest);
        }
    }
}

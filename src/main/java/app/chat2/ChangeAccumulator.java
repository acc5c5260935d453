/*
 * Collects pending records for one conversation revision into typed lists, plus two sticky flags.
 * merge ORs changed and needsRefresh into the accumulator and appends up to four typed records.
 * add routes any one supported record to its list by runtime type. Both skip records already
 * queued, except that merge appends the PendingOperation without a duplicate check. The lists are
 * final, start empty in the constructor, and callers read them directly.
 */
package app.chat2;

import java.util.ArrayList;

public final class ChangeAccumulator {
    public final long revision;
    public final ArrayList<PendingOperation> listeners;
    public final ArrayList<RemovalRecord> deletions;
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
    /**
     * merge can only raise these two flags, never clear them: ORing with false leaves a true value
     * in place.
     */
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
     * Null arguments are skipped. deletions, reactions and readReceipts are deduplicated with
     * contains, which compares with equals. listeners takes the operation even when an equal one
     * is already present.
     */
    public static void merge(ChangeAccumulator accumulator, boolean changed, boolean needsRefresh, PendingOperation operation, RemovalRecord channelState, SessionTask task, CallRequest callRequest) {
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

    /**
     * Adds one request record that waits for a fresh auth session to the list of its type, once
     * (records are compared by identity, as the client tracks them).
     */
    public static void add(ChangeAccumulator accumulator, Object record) {
        // The list is chosen by the first instanceof test that matches, so the order of the tests
        // decides for any class that is a subtype of two listed types. The mapping does not follow
        // field names: for example, a GroupRequest goes to tagChanges and a SearchRequest goes to
        // titleChanges.
        ArrayList list;
        if (record instanceof PendingOperation) {
            list = accumulator.listeners;
        } else if (record instanceof RemovalRecord) {
            list = accumulator.deletions;
        } else if (record instanceof SessionTask) {
            list = accumulator.reactions;
        } else if (record instanceof PendingSend) {
            list = accumulator.edits;
        } else if (record instanceof OutgoingTask) {
            list = accumulator.typingIndicators;
        } else if (record instanceof CallRequest) {
            list = accumulator.readReceipts;
        } else if (record instanceof RequestBatch) {
            list = accumulator.memberUpdates;
        } else if (record instanceof GroupRequest) {
            list = accumulator.tagChanges;
        } else if (record instanceof SearchRequest) {
            list = accumulator.titleChanges;
        } else if (record instanceof CallState2) {
            list = accumulator.avatarChanges;
        } else if (record instanceof ConversationRecord) {
            list = accumulator.muteChanges;
        } else if (record instanceof GroupMemberRecord) {
            list = accumulator.pinChanges;
        } else if (record instanceof PendingMessage) {
            list = accumulator.draftChanges;
        } else if (record instanceof MessageRecord) {
            list = accumulator.settingChanges;
        } else if (record instanceof Subscription) {
            list = accumulator.lifecycleEvents;
        } else {
            throw new IllegalArgumentException("Not a request record: " + record.getClass().getName());
        }
        // The duplicate check uses identity rather than equals, so two equal but distinct records
        // are both kept. The scan is linear in the list size.
        for (Object queued : list) {
            if (queued == record) {
                return;
            }
        }
        list.add(record);
    }
}

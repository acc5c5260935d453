/*
 * Receives the result of a ChatClient group request slot and applies it, choosing one of four
 * paths by kind. Every success path first confirms under the client's lock that the slot is still
 * pending for the stored generation and removes it, so a late or repeated response is dropped. It
 * then applies the GroupState to the slot's GroupProfileSession and completes the slot by its
 * local id. All kinds fail the same way, through failSlot.
 */
package app.chat2;

import java.util.Objects;

public final class ResultCallback {
    public final int kind;
    public final ChatClient store;
    public final GroupRequest slot;
    /**
     * Generation the slot was issued under; it is passed with the slot to isPendingSlot and
     * failSlot.
     */
    public final long generation;

    public ResultCallback(
            ChatClient store,
            GroupRequest slot,
            long generation,
            int kind) {
        this.kind = kind;
        this.store = store;
        this.slot = slot;
        this.generation = generation;
    }

    /**
     * Kind 0 applies the response under the slot's own operation type, 3 completes a mute-all
     * change, 4 completes a join-approval change, and any other kind applies operation 6 and then
     * posts the result to the slot's callback.
     */
    public void succeed(GroupState response) {
        ChatClient store;
        GroupRequest slot;
        long generation;
        GroupProfileSession refreshHandler;
        ResultCallback3 profileCallback;
        switch (this.kind) {
            case 0:
                deliverPlain(response);
                return;
            case 3:
                deliverWithProfile(response);
                return;
            case 4:
                deliverWithEvent(response);
                return;
            default:
                store = this.store;
                slot = this.slot;
                generation = this.generation;
                synchronized (store.lock) {
                    if (!store.isPendingSlot(slot, generation)) {
                        return;
                    }
                    // Removing the slot inside the lock lets only one response pass the check; the
                    // session update and completion run after the lock is released.
                    store.removeSlot(slot);
                }
                refreshHandler = slot.content;
                profileCallback = slot.errorListener;
                // Every kind except 0 requires an error listener on the slot and throws before
                // touching the session when it is absent; kind 0 never reads it.
                Objects.requireNonNull(profileCallback, "profileCallback");
                refreshHandler.applyRemoteOperation(6, response);
                refreshHandler.postResult(profileCallback, response, null);
                store.completeSlot(slot.localId, response);
                return;
        }
    }

    /**
     * All four kinds fail identically, handing the slot, its generation and the error to failSlot.
     */
    public void fail(ProtocolException error) {
        switch (this.kind) {
            case 0:
                {
                    GroupRequest slot = this.slot;
                    long generation = this.generation;
                    this.store.failSlot(slot, generation, error);
                    return;
                }
            case 3:
                {
                    GroupRequest slot = this.slot;
                    long generation = this.generation;
                    this.store.failSlot(slot, generation, error);
                    return;
                }
            case 4:
                {
                    GroupRequest slot = this.slot;
                    long generation = this.generation;
                    this.store.failSlot(slot, generation, error);
                    return;
                }
            default:
                {
                    GroupRequest slot = this.slot;
                    long generation = this.generation;
                    this.store.failSlot(slot, generation, error);
                    return;
                }
        }
    }

    private final void deliverPlain(GroupState response) {
        ChatClient store = this.store;
        GroupRequest slot = this.slot;
        long generation = this.generation;
        synchronized (store.lock) {
            if (!store.isPendingSlot(slot, generation)) {
                return;
            }
            store.removeSlot(slot);
        }
        slot.content.applyRemoteOperation(slot.type, response);
        store.completeSlot(slot.localId, response);
    }

    private final void deliverWithProfile(GroupState response) {
        ChatClient store = this.store;
        GroupRequest slot = this.slot;
        long generation = this.generation;
        synchronized (store.lock) {
            if (!store.isPendingSlot(slot, generation)) {
                return;
            }
            store.removeSlot(slot);
        }
        GroupProfileSession content = slot.content;
        ResultCallback3 profileCallback = slot.errorListener;
        Objects.requireNonNull(profileCallback, "profileCallback");
        content.completeMuteAll(response, profileCallback);
        store.completeSlot(slot.localId, response);
    }

    private final void deliverWithEvent(GroupState groupState) {
        ChatClient chatClient = this.store;
        GroupRequest outgoingMessage2 = this.slot;
        long generation = this.generation;
        synchronized (chatClient.lock) {
            if (!chatClient.isPendingSlot(outgoingMessage2, generation)) {
                return;
            }
            chatClient.removeSlot(outgoingMessage2);
        }
        GroupProfileSession groupProfileSession = outgoingMessage2.content;
        ResultCallback3 resultListener = outgoingMessage2.errorListener;
        Objects.requireNonNull(resultListener, "profileCallback");
        groupProfileSession.completeJoinApprovalChange(groupState, resultListener);
        chatClient.completeSlot(outgoingMessage2.localId, groupState);
    }
}

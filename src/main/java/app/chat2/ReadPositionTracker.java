/*
 * Tracks how far the user has read in the active conversation and sends read positions to the
 * server. startGeneration opens a new ReadState under the lock and returns a ReadCursor, and
 * isCurrent and readCursorFor check cursors against that state. takeReadPosition picks a position
 * newer than the confirmed one, submitRead sends it outside the lock, and onReadResult either
 * confirms it or marks it for retryFailedRead. A second constructor, used by parseDeletion, fills
 * the same fields from a validated message.deleted event instead.
 */
package app.chat2;

import java.util.Objects;

import org.json.JSONObject;

import app.auth.CallbackWrapper;
import app.chat.RealtimeProtocol;
import app.compat.CompatHelper;
import app.chat2.ReadPosition;

public final class ReadPositionTracker {
    /**
     * In a tracker built by parseDeletion, lock holds the conversation JSON text, owner the
     * Conversation and pending the deleted Message2; otherwise owner is the SessionResumer and
     * pending the current ReadState or null.
     */
    public final Object lock;
    public final Object owner;
    public long generation;
    public long counter;
    public Object pending;

    public ReadPositionTracker(SessionResumer owner) {
        this.lock = new Object();
        this.owner = owner;
    }

    /**
     * Orders by length first, then by characters. For digit strings without leading zeros this is
     * numeric order, e.g. '9' sorts before '10', where plain compareTo would put '10' first.
     */
    public static int compareConversationIds(String left, String right) {
        int lengthComparison = Integer.compare(left.length(), right.length());
        return lengthComparison == 0 ? left.compareTo(right) : lengthComparison;
    }

    public static ReadPositionTracker parseDeletion(RealtimeEvent event, String accountSecret) throws ProtocolException {
        if (!"message.deleted".equals(event.type)) {
            throw CompatHelper.protocolError("Realtime event is not message.deleted");
        }
        JSONObject payload = event.data();
        long previousRevision = CompatHelper.readNonNegativeLong(payload, "previous_deletion_revision");
        long deletionRevision = CompatHelper.readNonNegativeLong(payload, "deletion_revision");
        JSONObject rawConversation =
                CompatHelper.readObject(payload, "conversation");
        RealtimeProtocol.validateConversationPayload(rawConversation);
        Conversation conversation = Conversation.fromJson(
                RealtimeProtocol.normalizeConversation(rawConversation));
        Message2 message = Message2.fromJson(
                CompatHelper.readObject(payload, "message"), accountSecret);
        // Rejects the event unless the revisions strictly increase, the message is deleted (status
        // 3) exactly at deletionRevision, it belongs to this conversation and its seq is not past
        // the conversation's lastSeq.
        if (previousRevision < 0L || previousRevision >= deletionRevision ||
                message.deletedAt == null ||
                message.deletedAt.longValue() != deletionRevision ||
                message.status != 3 ||
                !conversation.conversationId.equals(message.conversationId) ||
                CompatHelper.compareByLengthThenValue(
                        message.conversationSeq, conversation.lastSeq) > 0) {
            throw CompatHelper.protocolError(
                    "Realtime deleted message is inconsistent");
        }
        boolean hasLastMessage =
                conversation.lastMid.equals(message.messageId);
        // The summary must agree both ways: the message is the last one exactly when its seq
        // equals lastSeq, and in that case lastMessage must match it. For example, the same mid
        // with a different seq counts as stale.
        if (hasLastMessage !=
                conversation.lastSeq.equals(message.conversationSeq) ||
                (hasLastMessage && (conversation.lastMessage == null ||
                !message.matches(conversation.lastMessage)))) {
            throw CompatHelper.protocolError(
                    "Realtime delete last-message summary is stale");
        }
        return new ReadPositionTracker(previousRevision, deletionRevision,
                rawConversation.toString(), message, conversation);
    }

    public String getConversationId() {
        return ((Conversation) owner).conversationId;
    }

    public Message2 getLastMessage() {
        return (Message2) pending;
    }

    public ReadPositionTracker(long generation, long counter,
                               String conversationId, Message2 lastMessage,
                               Conversation conversation) {
        this.generation = generation;
        this.counter = counter;
        this.lock = conversationId;
        this.owner = conversation;
        this.pending = lastMessage;
    }

    /**
     * contactId acts as the generation. An older generation gets a cursor with version -1, which
     * isCurrent always rejects, and a newer one drops the old state. Any unsent position of the
     * replaced state is taken under the lock and submitted after the lock is released. counter
     * gives each cursor a unique version, e.g. counter 4 yields version 5.
     */
    public ReadCursor startGeneration(long contactId, String readSeqKey,
                                      boolean enabled) {
        if (contactId < 0) {
            throw new IllegalArgumentException("generation cannot be negative");
        }
        Objects.requireNonNull(readSeqKey, "conversationId");
        // The conversation id must be 1 to 512 characters long.
        if (readSeqKey.isEmpty() ||
                readSeqKey.length() > 512) {
            throw new IllegalArgumentException("conversationId is invalid");
        }
        ReadPosition previous = null;
        ReadCursor cursor;
        synchronized (lock) {
            if (contactId < generation) {
                return new ReadCursor(this, contactId, -1L, readSeqKey);
            }
            if (contactId > generation) {
                generation = contactId;
                pending = null;
            }
            ReadState current = (ReadState) pending;
            if (current != null) {
                previous = takeReadPosition(current);
            }
            counter++;
            pending = new ReadState(contactId, counter, readSeqKey, enabled);
            cursor = new ReadCursor(this, contactId, counter, readSeqKey);
        }
        submitRead(previous);
        return cursor;
    }

    /**
     * Returns the read-seq key only for the same generation with reads enabled; otherwise it
     * returns null.
     */
    public String readCursorFor(long contactId) {
        synchronized (lock) {
            ReadState current = (ReadState) pending;
            return current != null && current.contactId == contactId && current.enabled
                    ? current.readSeqKey : null;
        }
    }

    /**
     * Only moves forward; an equal or older generation changes nothing.
     */
    public void resetGeneration(long contactId) {
        if (contactId < 0) {
            throw new IllegalArgumentException("generation cannot be negative");
        }
        synchronized (lock) {
            if (contactId > generation) {
                generation = contactId;
                pending = null;
            }
        }
    }

    /**
     * A cursor is current only if its generation, version and key match the live state; cursors
     * with version -1 never match.
     */
    public boolean isCurrent(ReadCursor cursor) {
        ReadState current = (ReadState) pending;
        return current != null && cursor.version > 0 &&
                current.contactId == cursor.contactId &&
                current.conversationVersion == cursor.version &&
                current.readSeqKey.equals(cursor.conversationId);
    }

    /**
     * Flushes any unsent position of the state before dropping it.
     */
    public void clearPending() {
        ReadPosition readPosition;
        synchronized (lock) {
            ReadState current = (ReadState) pending;
            if (current == null) return;
            readPosition = takeReadPosition(current);
            pending = null;
        }
        submitRead(readPosition);
    }

    /**
     * Results for a replaced state are ignored. On failure, only the position still awaited is
     * marked for retry, so an older failing request cannot trigger a resend. On success
     * confirmedSeq only moves forward, e.g. a confirmed '120' stays when '99' arrives late.
     */
    public void onReadResult(ReadPosition readPosition, ProtocolException error) {
        synchronized (lock) {
            ReadState current = (ReadState) pending;
            if (current == null ||
                    current.contactId != readPosition.contactId ||
                    current.conversationVersion != readPosition.conversationVersion ||
                    !current.readSeqKey.equals((String) readPosition.readSeqKey)) {
                return;
            }
            if (error != null) {
                if (current.pendingSeq != null &&
                        current.pendingSeq.equals((String) readPosition.seq)) {
                    current.fetching = true;
                }
                return;
            }
            if (compareConversationIds((String) readPosition.seq, current.confirmedSeq) > 0) {
                current.confirmedSeq = (String) readPosition.seq;
            }
        }
    }

    /**
     * Called under the lock. Returns null when there is no latest seq or it is not past the
     * confirmed one; otherwise it records that seq as awaited and clears the retry mark.
     */
    public static ReadPosition takeReadPosition(ReadState state) {
        if (state.latestSeq == null ||
                compareConversationIds(state.latestSeq, state.confirmedSeq) <= 0) {
            return null;
        }
        state.pendingSeq = state.latestSeq;
        state.fetching = false;
        return new ReadPosition(state, state.pendingSeq);
    }

    // Resubmits the latest read position after a failed submission.
    public void retryFailedRead() {
        ReadPosition readPosition = null;
        synchronized (lock) {
            ReadState current = (ReadState) pending;
            // Does nothing unless a failure set fetching, and takeReadPosition can still yield
            // null if a later success already confirmed the position.
            if (current != null && current.fetching) {
                readPosition = takeReadPosition(current);
            }
        }
        submitRead(readPosition);
    }

    /**
     * Saves a checkpoint only if the client's active version still equals the cursor's generation
     * and a reply is set. The reply id is read under stateLock and the save happens after it;
     * runtime failures are swallowed.
     */
    public void notifyRead(ReadCursor cursor, String seenAt) {
        try {
            SessionResumer publisher = (SessionResumer) owner;
            long requestGeneration = cursor.contactId;
            String conversationId = cursor.conversationId;
            String replyId;
            ChatClient client = publisher.core;
            synchronized (client.stateLock) {
                if (client.activeVersion != requestGeneration ||
                        client.currentReply == null) return;
                replyId = (String) client.currentReply.id;
            }
            client.readSink.saveCheckpoint(client.conversationKey, replyId, conversationId, seenAt);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * A null position means there is nothing to send. A runtime failure while sending is reported
     * through onReadResult as an internal error, which makes the position eligible for
     * retryFailedRead.
     */
    public void submitRead(ReadPosition readPosition) {
        if (readPosition == null) return;
        try {
            SessionResumer publisher = (SessionResumer) owner;
            long requestVersion = readPosition.contactId;
            String requestConversationId = (String) readPosition.readSeqKey;
            String messageId = (String) readPosition.seq;
            publisher.core.sendReadPosition(requestVersion, requestConversationId, messageId, new CallbackWrapper(this, 3, readPosition));
        } catch (RuntimeException error) {
            onReadResult(readPosition, new ProtocolException(ErrorCode.INTERNAL_ERROR,
                    "Unable to submit active conversation read position", error, 0));
        }
    }
}

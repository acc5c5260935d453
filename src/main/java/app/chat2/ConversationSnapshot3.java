package app.chat2;

import app.compat.CompatHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The timeline of one conversation as the chat screen shows it: a window of confirmed messages in
 * ascending sequence order, the conversation row they belong to and the messages this device is
 * still sending. Immutable; every change returns a new snapshot, and the timeline store keeps the
 * current one per conversation (ChatClient.store).
 *
 * <p>The window is detached when newer messages exist than the ones loaded (the user jumped to an
 * older message); messages that arrive meanwhile go to messageOverrides until the window reaches
 * the latest page again.
 */
public final class ConversationSnapshot3 {
    /** Largest window kept in memory; older messages are dropped from the front when it grows. */
    public static final int MAX_MESSAGES = 300;

    public final String conversationId;
    /** The conversation row, null until the first page arrived. source is the same row. */
    public final Conversation conversation;
    public final Conversation source;
    /** Confirmed messages of the window, ascending by sequence. displayItems is the same list. */
    public final List<Message2> messages;
    public final List<Message2> displayItems;
    /** Messages this device is sending (or failed to send), oldest first. */
    public final List<OutgoingMessage> outgoing;
    /** Confirmed messages known outside the window, by message id (newest state wins). */
    public final Map<String, Message2> messageOverrides;
    /** Messages shown from the disk cache before the first server page (empty once synced). */
    public final List<Message2> items;
    public final boolean hasOlder;
    public final boolean hasNewer;
    /** True when the window does not reach the latest message. */
    public final boolean detached;
    /** True once a server page was applied since the timeline was opened. */
    public final boolean synced;
    /** True while the first server page is awaited. */
    public final boolean syncing;
    /** True when a server copy of the conversation is present. */
    public final boolean snapshotAvailable;
    /** A timeline that is never written to the disk cache (a conversation being resolved). */
    public final boolean excluded;
    /** The server's deletion revision the window was read at. */
    public final long deletionRevision;

    public ConversationSnapshot3(String conversationId, Conversation conversation, List<Message2> messages,
            List<OutgoingMessage> outgoing, Map<String, Message2> messageOverrides, List<Message2> items,
            boolean hasOlder, boolean hasNewer, boolean synced, boolean excluded, long deletionRevision) {
        this.conversationId = conversationId;
        this.conversation = conversation;
        this.source = conversation;
        this.messages = Collections.unmodifiableList(new ArrayList<>(messages));
        this.displayItems = this.messages;
        this.outgoing = Collections.unmodifiableList(new ArrayList<>(outgoing));
        this.messageOverrides = Collections.unmodifiableMap(new LinkedHashMap<>(messageOverrides));
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        this.hasOlder = hasOlder;
        this.hasNewer = hasNewer;
        this.detached = hasNewer;
        this.synced = synced;
        this.syncing = !synced;
        this.snapshotAvailable = conversation != null;
        this.excluded = excluded;
        this.deletionRevision = deletionRevision;
    }

    /** An empty timeline, waiting for its first page. */
    public static ConversationSnapshot3 empty(String conversationId) {
        return new ConversationSnapshot3(conversationId, null, Collections.<Message2>emptyList(),
                Collections.<OutgoingMessage>emptyList(), Collections.<String, Message2>emptyMap(),
                Collections.<Message2>emptyList(), false, false, false, false, 0L);
    }

    /**
     * A timeline built from one page alone, for a conversation that is not kept in the store (a
     * transient conversation resolved from a friend or group id).
     */
    public static ConversationSnapshot3 fromQuery(ConversationRecord2 page) {
        return new ConversationSnapshot3(page.conversationId, page.conversation, page.messages,
                Collections.<OutgoingMessage>emptyList(), Collections.<String, Message2>emptyMap(),
                Collections.<Message2>emptyList(), page.hasOlder, page.hasNewer, true, true, page.deletionRevision);
    }

    /** True when b directly follows a (b = a + 1), both decimal sequence strings. */
    public static boolean isNextSeq(String a, String b) {
        return CompatHelper.compareByLengthThenValue(new java.math.BigInteger(a).add(java.math.BigInteger.ONE).toString(), b) == 0;
    }

    public boolean isLoaded() {
        return conversation != null;
    }

    /** More messages exist after the window. */
    public boolean hasMore() {
        return hasNewer;
    }

    /** The confirmed message with this id in the window or among the overrides, or null. */
    public Message2 findMessage(String messageId) {
        for (Message2 message : messages) {
            if (message.messageId.equals(messageId)) {
                return message;
            }
        }
        return messageOverrides.get(messageId);
    }

    /** The message being sent with this client message id, or null. */
    public OutgoingMessage findOutgoing(String clientMessageId) {
        for (OutgoingMessage message : outgoing) {
            if (message.message.clientMessageId.equals(clientMessageId)) {
                return message;
            }
        }
        return null;
    }

    /** The sequence of the newest confirmed message in the window, or null when it is empty. */
    public String lastSeq() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1).conversationSeq;
    }

    /** The sequence of the oldest confirmed message in the window, or null when it is empty. */
    public String firstSeq() {
        return messages.isEmpty() ? null : messages.get(0).conversationSeq;
    }

    /** The same timeline with another conversation row (a list update or a conversation event). */
    public ConversationSnapshot3 apply(Conversation updated) throws ProtocolException {
        if (updated == conversation) {
            return this;
        }
        return new ConversationSnapshot3(conversationId, updated, messages, outgoing, messageOverrides, items,
                hasOlder, hasNewer, synced, excluded, deletionRevision);
    }

    public ConversationSnapshot3 withOutgoing(List<OutgoingMessage> nextOutgoing) {
        return new ConversationSnapshot3(conversationId, conversation, messages, nextOutgoing, messageOverrides,
                items, hasOlder, hasNewer, synced, excluded, deletionRevision);
    }

    /** Shows cached messages until the server's first page arrives. */
    public ConversationSnapshot3 withCachedItems(List<Message2> cached) {
        if (synced) {
            return this;
        }
        return new ConversationSnapshot3(conversationId, conversation, messages, outgoing, messageOverrides, cached,
                hasOlder, hasNewer, false, excluded, deletionRevision);
    }

    /**
     * Applies one page of the message list. Pages of mode latest and reset replace the window;
     * before and after pages extend it when they touch it and replace it otherwise; around pages
     * (a jump) replace it; unchanged pages keep it. Outgoing messages the page confirms (same client
     * message id) leave the outgoing list.
     */
    public ConversationSnapshot3 applyPage(ConversationRecord2 page) {
        if (page.mode == 6) {
            return new ConversationSnapshot3(conversationId, conversation, messages, outgoing, messageOverrides,
                    Collections.<Message2>emptyList(), hasOlder, hasNewer, true, excluded, deletionRevision);
        }
        ArrayList<Message2> window;
        boolean older;
        boolean newer;
        switch (page.mode) {
            case 2:
                if (!messages.isEmpty() && !page.messages.isEmpty()) {
                    window = new ArrayList<>(page.messages);
                    for (Message2 message : messages) {
                        if (CompatHelper.compareByLengthThenValue(message.conversationSeq,
                                ((Message2) page.messages.get(page.messages.size() - 1)).conversationSeq) > 0) {
                            window.add(message);
                        }
                    }
                    older = page.hasOlder;
                    newer = hasNewer;
                } else {
                    window = new ArrayList<>(page.messages.isEmpty() ? messages : page.messages);
                    older = page.hasOlder;
                    newer = messages.isEmpty() ? page.hasNewer : hasNewer;
                }
                break;
            case 3:
                window = new ArrayList<>();
                String after = lastSeq();
                window.addAll(messages);
                for (Message2 message : (List<Message2>) page.messages) {
                    if (after == null || CompatHelper.compareByLengthThenValue(message.conversationSeq, after) > 0) {
                        window.add(message);
                    }
                }
                older = messages.isEmpty() ? page.hasOlder : hasOlder;
                // A page that ends inside the window (an unread query from the read position) tells nothing past it.
                newer = window.size() == messages.size() && !page.messages.isEmpty() ? hasNewer : page.hasNewer;
                break;
            default:
                window = new ArrayList<>(page.messages);
                older = page.hasOlder;
                newer = page.hasNewer;
                break;
        }
        boolean trimmed = false;
        while (window.size() > MAX_MESSAGES) {
            // Keep the end the user is looking at: an older page trims the newest side.
            if (page.mode == 2) {
                window.remove(window.size() - 1);
                newer = true;
            } else {
                window.remove(0);
                trimmed = true;
            }
        }
        LinkedHashMap<String, Message2> overrides = new LinkedHashMap<>(messageOverrides);
        for (Message2 message : window) {
            overrides.remove(message.messageId);
        }
        if (!newer) {
            // The window reaches the latest message: overrides newer than it are part of it now.
            overrides.clear();
        }
        Conversation row = page.conversation != null ? page.conversation : conversation;
        return new ConversationSnapshot3(conversationId, row, window, confirmOutgoing(outgoing, window),
                overrides, Collections.<Message2>emptyList(), older || trimmed, newer, true, excluded,
                page.deletionRevision);
    }

    /**
     * Puts one confirmed message into the timeline (a send result or a realtime message): into the
     * window when it reaches the latest message, else among the overrides. A message already known
     * under its id is replaced (recall and delete update it in place).
     */
    public ConversationSnapshot3 withMessage(Message2 message, Conversation row) {
        ArrayList<Message2> window = new ArrayList<>(messages);
        LinkedHashMap<String, Message2> overrides = new LinkedHashMap<>(messageOverrides);
        boolean replaced = false;
        boolean trimmed = false;
        for (int i = 0; i < window.size(); i++) {
            if (window.get(i).messageId.equals(message.messageId)) {
                window.set(i, message);
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            if (hasNewer) {
                overrides.put(message.messageId, message);
            } else {
                int index = window.size();
                while (index > 0 && CompatHelper.compareByLengthThenValue(
                        window.get(index - 1).conversationSeq, message.conversationSeq) > 0) {
                    index--;
                }
                window.add(index, message);
                while (window.size() > MAX_MESSAGES) {
                    window.remove(0);
                    trimmed = true;
                }
            }
        }
        return new ConversationSnapshot3(conversationId, row != null ? row : conversation, window,
                confirmOutgoing(outgoing, window), overrides, items,
                hasOlder || trimmed, hasNewer, synced, excluded, deletionRevision);
    }

    /** Outgoing messages a confirmed message with the same client message id has replaced leave. */
    public static List<OutgoingMessage> confirmOutgoing(List<OutgoingMessage> outgoing, List<Message2> window) {
        ArrayList<OutgoingMessage> left = new ArrayList<>(outgoing.size());
        for (OutgoingMessage pending : outgoing) {
            boolean confirmed = false;
            for (Message2 message : window) {
                if (pending.message.clientMessageId.equals(message.clientMessageId)) {
                    confirmed = true;
                    break;
                }
            }
            if (!confirmed) {
                left.add(pending);
            }
        }
        return left;
    }
}

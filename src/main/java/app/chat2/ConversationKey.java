package app.chat2;

/**
 * Which conversation a message load is for and how it was asked: the conversation id, the query
 * type of its MessageQuery (1 latest, 2 resolve, 3 before, 4/5 after, 6 around, 7 calibrate), the
 * anchor message id of an around query (threadId) and whether the load serves a conversation the
 * timeline store does not keep (a transient load).
 */
public final class ConversationKey {
    public final String id;
    public final int type;
    /** The around_mid of a type 6 load, else null. */
    public final String threadId;
    /** The id the load is queued under in the client (one load per conversation at a time). */
    public final String localId;
    public final boolean transientLoad;

    public ConversationKey(String id, int type, String threadId, boolean transientLoad) {
        this(id, type, threadId, id, transientLoad);
    }

    /** A key queued under localId (a send: its client message id). */
    public ConversationKey(String id, int type, String threadId, String localId, boolean transientLoad) {
        this.id = id;
        this.type = type;
        this.threadId = threadId;
        this.localId = localId;
        this.transientLoad = transientLoad;
    }

    /** A transient load builds its timeline from its own page and leaves the store alone. */
    public boolean isTransient() {
        return transientLoad;
    }

    public static ConversationKey of(MessageQuery query, boolean transientLoad) {
        return new ConversationKey(query.conversationId, query.queryType,
                query.queryType == 6 ? query.cursor : null, transientLoad);
    }
}

package app.chat2;

/**
 * One stored read position: server, user and conversation, and the message sequence read up to
 * (a decimal string without leading zeros).
 */
public final class ReadCheckpoint {
    public final String server;
    public final String userId;
    public final String conversationId;
    public final String readSeq;

    public ReadCheckpoint(String server, String userId, String conversationId, String readSeq) {
        this.server = server;
        this.userId = userId;
        this.conversationId = conversationId;
        this.readSeq = readSeq;
    }
}

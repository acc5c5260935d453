package app.chat2;

/**
 * The completion target of one message-send request (ChatSdkDispatcher 14): the client, the send
 * task (cursor) and the sequence of the attempt (version). The reply is reduced on the main thread
 * by app.auth.DispatchTask 9; a failure goes to ChatClient.failCursorUpdate.
 */
public final class CursorUpdate {
    public final ChatClient store;
    public final SessionTask cursor;
    public final long version;

    public CursorUpdate(ChatClient store, SessionTask cursor, long version) {
        this.store = store;
        this.cursor = cursor;
        this.version = version;
    }
}

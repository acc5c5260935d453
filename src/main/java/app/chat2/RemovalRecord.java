package app.chat2;

import app.session.SessionTask;

/**
 * One message-list load of the chat client (GET /app/sdk/messages or /conversations/resolve):
 * the query, the conversation it is for, the auth session it is sent with and the callback that
 * hears the timeline. Loads of one conversation run one at a time; the client keeps the waiting
 * ones in order. inFlight is the HTTP request while it runs; finished is set once the reducer took
 * its result.
 */
public final class RemovalRecord {
    public final long id;
    public final MessageQuery query;
    public final ConversationKey conversation;
    public final SessionCallback callback;
    /** The id as the change batch keys waiting loads (ChatClient.removalsById). */
    public final long localKey;
    /** The conversation key as the change batch releases a given-up load's queue. */
    public final ConversationKey listener;
    /** Local time the load was created; realtime messages newer than this survive the page. */
    public final long anchorTime;
    /** The auth session of the current attempt (replaced when a token refresh resends it). */
    public SessionTask account;
    public Cancellable inFlight;
    public boolean finished;
    public boolean cancelled;

    public RemovalRecord(long id, MessageQuery query, ConversationKey conversation, SessionTask account,
            SessionCallback callback, long anchorTime) {
        this.id = id;
        this.query = query;
        this.conversation = conversation;
        this.account = account;
        this.callback = callback;
        this.anchorTime = anchorTime;
        this.localKey = id;
        this.listener = conversation;
    }
}

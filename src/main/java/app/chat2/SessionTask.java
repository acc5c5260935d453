package app.chat2;

/**
 * Bookkeeping for one session. The call form sets sink, and the forwarding form sets source and
 * store. The other side stays null.
 */
public final class SessionTask
{
    public final long id;

    public final ProgressListener source;

    public final ShareSession store;

    public app.session.SessionTask listener;

    public Cancellable handle;

    public OutgoingMessage3 owner;

    public boolean ready;

    public boolean closed;

    public final CallListener sink;

    public long lastSeq;

    public int retryCount;

    /** Chat-send form: the conversation and client message id the message is sent under. */
    public ConversationKey conversation;
    /** Chat-send form: who hears the outgoing message and the result. */
    public SendListener sendListener;
    /** The connection generation the task was made in; results of another one are not delivered. */
    public long generation;
    /** Set once the server's reply was reduced into the timeline. */
    public boolean finished;
    /** Forward and share form: the confirmed message being sent again, which no timeline holds. */
    public Message2 existingMessage;
    /** Set when the send was cancelled after its request went out; the reply is then not applied. */
    public ProtocolException cancelReason;

    /**
     * Call form: source and store are left null.
     */
    public SessionTask(
            long id,
            app.session.SessionTask listener,
            OutgoingMessage3 callState,
            CallListener callback
    )
    {
        this.id = id;
        this.listener = listener;
        this.sink = callback;
        this.source = null;
        this.store = null;
        this.owner = callState;
    }

    /**
     * Forwarding form: sink is left null.
     */
    public SessionTask(
            long id,
            app.session.SessionTask listener,
            OutgoingMessage3 owner,
            ProgressListener source,
            ShareSession store
    )
    {
        this.id = id;
        this.listener = listener;
        this.owner = owner;
        this.sink = null;
        this.source = source;
        this.store = store;
    }

    public static void markClosed(SessionTask task)
    {
        task.closed = true;
    }

    public static boolean isClosed(SessionTask task)
    {
        return task.closed;
    }

    public static long getId(SessionTask task)
    {
        return task.id;
    }

    public static boolean isReady(SessionTask task)
    {
        return task.ready;
    }

    /**
     * Only drops the reference. The handle is not cancelled here.
     */
    public static void clearHandle(SessionTask task)
    {
        task.handle = null;
    }

    public static Cancellable getHandle(SessionTask task)
    {
        return task.handle;
    }

    /**
     * Chat-send form: message goes to the conversation of key with the auth session listener;
     * sendListener hears it. source, store and sink stay null.
     */
    public SessionTask(long id, app.session.SessionTask listener, OutgoingMessage3 message, ConversationKey key,
            SendListener sendListener, long generation)
    {
        this.id = id;
        this.listener = listener;
        this.owner = message;
        this.sink = null;
        this.source = null;
        this.store = null;
        this.conversation = key;
        this.sendListener = sendListener;
        this.generation = generation;
    }
}

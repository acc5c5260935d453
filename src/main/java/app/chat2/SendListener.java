package app.chat2;

/**
 * Hears one chat send on the main thread: the outgoing message as it changes (sending, progress,
 * failed), the confirmed message once the server took it, and the final result for the chat's
 * callback (null on success, else the error).
 */
public final class SendListener {
    public final ChatClient client;
    public final ConversationSession chat;
    public final ErrorCallback callback;
    /** The send task this listener belongs to (set once the task exists). */
    public SessionTask task;
    public boolean finished;

    public SendListener(ChatClient client, ConversationSession chat, ErrorCallback callback) {
        this.client = client;
        this.chat = chat;
        this.callback = callback;
    }

    public void onOutgoingMessage(ConversationSnapshot3 snapshot, OutgoingMessage message) {
        client.publishTimeline(snapshot);
    }

    /** The server confirmed the message: the chat shows the timeline and the send is over. */
    public void onMessage(ConversationSnapshot3 snapshot, Message2 message) {
        client.publishTimeline(snapshot);
        client.finishSend(task, null);
    }

    /** Reports the send's result once. */
    public void finish(ProtocolException error) {
        if (finished) {
            return;
        }
        finished = true;
        if (callback != null) {
            callback.onError(error);
        }
    }
}

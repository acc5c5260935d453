package app.media.codec;

import app.chat2.ConversationSession;
import app.chat2.ErrorCallback;
import app.chat2.ProtocolException;

/**
 * Result of a message send (action 6) or of a retry of a failed one (action 7), as ChatClient
 * reports it: null on success, else the error. The message itself shows its sending, sent or failed
 * state through the timeline; a failure is also published to the chat screen once, so it can say
 * why (ConversationSession.publishSendError).
 */
public final class SendCallback implements ErrorCallback {
    public final ConversationSession chat;
    /** 6 = send, 7 = retry. */
    public final int action;
    /** Callback kind as the chat creates it (10). */
    public final int kind;

    public SendCallback(ConversationSession chat, int action, int kind) {
        this.chat = chat;
        this.action = action;
        this.kind = kind;
    }

    @Override
    public void onError(ProtocolException error) {
        if (error != null) {
            chat.publishSendError(action, error);
        }
    }
}

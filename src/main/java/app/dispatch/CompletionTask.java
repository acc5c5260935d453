package app.dispatch;

import app.chat2.ChatClient;
import app.chat2.OutgoingTask;
import app.chat2.PendingSend;
import app.chat2.ProtocolException;

/**
 * Ends a message recall (kind 15, a PendingSend) or delete (kind 16, an OutgoingTask) on the main
 * thread, after its reply was applied or it failed for good: the chat may start another one for the
 * message, and the caller hears null on success or the error.
 */
public final class CompletionTask implements Runnable {
    public final ChatClient client;
    public final Object record;
    public final ProtocolException error;
    public final int kind;

    public CompletionTask(ChatClient client, Object record, ProtocolException error, int kind) {
        this.client = client;
        this.record = record;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 15:
                client.finishRecall((PendingSend) record, error);
                return;
            default:
                client.finishDelete((OutgoingTask) record, error);
                return;
        }
    }
}

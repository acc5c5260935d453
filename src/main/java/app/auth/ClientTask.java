package app.auth;

import app.chat2.ChatClient;
import app.chat2.SessionTask;

/**
 * Upload progress of a send task whose message is not in a timeline (a forward or share of an
 * existing message), delivered on the main thread to the task's progress listener while the task
 * is still the client's current one.
 */
public final class ClientTask implements Runnable {
    public final int kind;
    public final ChatClient client;
    public final SessionTask task;
    public final int progress;

    public ClientTask(ChatClient client, SessionTask task, int progress, int kind) {
        this.kind = kind;
        this.client = client;
        this.task = task;
        this.progress = progress;
    }

    @Override
    public void run() {
        synchronized (client.lock) {
            if (task.closed || task.generation != client.generation) {
                return;
            }
        }
        if (task.source != null) {
            task.source.onProgress(progress);
        }
    }
}

/*
 * Listener that shows a loaded home snapshot for one chat, but only if the client is still on the
 * request and chat that asked for it. Rendering and showing happen under the client lock.
 * refreshHome runs afterwards, outside it.
 */
package app.chat2;

import app.session.SessionTask;
import app.auth.User;

public final class ChatResultCallback implements SnapshotListener {
    public final ChatClient client;
    public final long requestId;
    public final String chatId;

    public ChatResultCallback(ChatClient client, long requestId, String chatId) {
        this.client = client;
        this.requestId = requestId;
        this.chatId = chatId;
    }

    @Override
    public void onSnapshotLoaded(HomeSnapshot snapshot) {
        ChatClient owner = client;
        // A null snapshot is dropped, and it skips refreshHome as well.
        if (snapshot == null) {
            return;
        }
        synchronized (owner.lock) {
            // Only the still-current request for this chat may publish its snapshot.
            if (owner.generation != requestId || owner.state != 5) {
                return;
            }
            SessionTask task = owner.pendingTask;
            // The pending task's target user must be the same chat this callback was created for.
            if (task == null || !chatId.equals(((User) task.target).userId)) {
                return;
            }
            owner.homeView.show(owner.renderHome(snapshot, Long.MIN_VALUE, false, false).content);
        }
        // This is reached only when the snapshot was actually shown.
        owner.refreshHome();
    }
}

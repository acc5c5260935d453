package app.chat2;

import app.session.SessionTask;

import java.util.ArrayList;

/**
 * The client's connection as the sessions see it: the operations queued until it is ready, and
 * the hook run when the app goes to the background.
 */
public final class Connection {
    public final ChatClient client;
    /** Operations waiting for the connection; guarded by the client's lock. */
    public final ArrayList<Object> pendingOperations = new ArrayList<>();

    public Connection(ChatClient client) {
        this.client = client;
    }

    /**
     * Saves the current home snapshot to disk, so a process killed in the background starts from
     * it.
     */
    public void onAppBackground() {
        HomeSnapshot home;
        String user;
        long gen;
        synchronized (client.lock) {
            home = client.homeCache.load();
            user = client.userId;
            gen = client.generation;
            SessionTask session = client.activeSession;
            if (client.state != 6 || session == null) {
                return;
            }
        }
        if (home != null && user != null) {
            client.homeSync.saveSnapshot(gen, client.baseUrl, user, home);
        }
    }
}

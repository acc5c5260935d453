package app.chat2;

import app.session.SessionTask;

/**
 * A resync prepared under the client lock when the network came back: the generation and network
 * epoch it belongs to, and the auth session to fetch with.
 */
public final class ResyncRequest {
    public final long generation;
    public final long epoch;
    public final SessionTask session;

    public ResyncRequest(long generation, long epoch, SessionTask session) {
        this.generation = generation;
        this.epoch = epoch;
        this.session = session;
    }
}

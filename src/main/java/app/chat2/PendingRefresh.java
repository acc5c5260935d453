package app.chat2;

import app.session.SessionTask;

/**
 * A conversation-list refresh that was asked for while the connection was still syncing; it is
 * sent once the sync completes. cursor is the page cursor the caller was at (0 = first page).
 */
public final class PendingRefresh {
    public final long generation;
    public final long cursor;
    public final SessionTask session;

    public PendingRefresh(long generation, long cursor, SessionTask session) {
        this.generation = generation;
        this.cursor = cursor;
        this.session = session;
    }
}

/*
 * Mutable record for one download: its client, a listener set that ignores duplicates, the current
 * state, open connection, running future, cancel flag and retry count.
 */
package app.ui;

import app.chat2.RecallEvent;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.concurrent.Future;

public final class DownloadEntry {
    public final RecallEvent client;
    public final HashSet<SessionListener> listeners = new HashSet<>();
    public DownloadState state;
    public HttpURLConnection connection;
    public Future future;
    public boolean cancelled;
    public int retryCount;

    public DownloadEntry(RecallEvent client, DownloadState listener) {
        this.client = client;
        this.state = listener;
    }

}

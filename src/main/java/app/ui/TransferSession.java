package app.ui;

import app.chat2.RecallEvent;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.concurrent.Future;

/**
 * Per-transfer state: the open connection, the running future, a cancel flag and a retry count.
 */
public final class TransferSession {
    public final RecallEvent client;
    public final HashSet pending = new HashSet();
    /**
     * Not final, so the listener can be swapped after construction.
     */
    public DownloadState listener;
    public HttpURLConnection connection;
    public Future future;
    public boolean cancelled;
    public int retryCount;

    public TransferSession(RecallEvent client, DownloadState listener) {
        this.client = client;
        this.listener = listener;
    }

}

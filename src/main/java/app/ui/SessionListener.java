package app.ui;

/**
 * Single-method callback that is handed a DownloadState.
 */
public interface SessionListener {
    void onSession(DownloadState listener);
}

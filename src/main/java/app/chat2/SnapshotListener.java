/*
 * Callback for SyncRunner.loadHome; it receives null when the load task cannot be queued.
 */
package app.chat2;

public interface SnapshotListener {
    void onSnapshotLoaded(HomeSnapshot snapshot);
}

package app.chat2;

/**
 * Receives the friend directory read from the disk cache (app.tasks.DispatchTask 2), or null when
 * none is cached or it could not be read.
 */
public interface ResultCallback4 {
    void onFailure(DirectoryPage cached);
}

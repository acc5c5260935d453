package app.chat2;

/**
 * Handle of pending work (a scheduled task, a request, a listener registration) that its owner may
 * stop. Implementations make repeated calls harmless.
 */
public interface Cancellable {
    /** Stops the work if it has not finished yet; calling it again does nothing more. */
    void cancel();
}

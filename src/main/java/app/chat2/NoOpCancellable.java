package app.chat2;

/**
 * Shared `Cancellable` for work that has nothing to release; `cancel` may be called any number of
 * times.
 */
public enum NoOpCancellable implements Cancellable {
    INSTANCE;

    @Override
    public void cancel() {
        // No pending work to release.
    }
}

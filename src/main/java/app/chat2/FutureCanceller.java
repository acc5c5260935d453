/*
 * Cancels a scheduled future without interrupting a task that is already running.
 */
package app.chat2;

import java.util.concurrent.ScheduledFuture;

public final class FutureCanceller implements Cancellable {
    public final int kind;

    public final ScheduledFuture future;

    public FutureCanceller(ScheduledFuture future, int kind) {
        this.kind = kind;
        this.future = future;
    }

    @Override
    public final void cancel() {
        // Every kind takes the same path, cancel(false): a task that has not started will not run,
        // and a running one is allowed to finish.
        switch (kind) {
            case 0:
                this.future.cancel(false);
                return;
            case 1:
                this.future.cancel(false);
                return;
            case 2:
                this.future.cancel(false);
                return;
            default:
                this.future.cancel(false);
                return;
        }
    }
}

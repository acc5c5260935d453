/*
 * Cancels a Runnable posted to the main-thread handler by removing its pending posts; a post that
 * already ran is unaffected.
 */
package app.chat2;

public final class HandlerCancellable implements Cancellable {
    public final MainThreadScheduler scheduler;
    public final Runnable task;

    public HandlerCancellable(MainThreadScheduler scheduler, Runnable task) {
        this.scheduler = scheduler;
        this.task = task;
    }

    @Override
    public final void cancel() {
        scheduler.handler.removeCallbacks(task);
    }
}

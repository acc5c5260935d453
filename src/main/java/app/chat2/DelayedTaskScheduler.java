/*
 * Schedules one-shot tasks after a delay in milliseconds on a shared ScheduledThreadPoolExecutor,
 * wrapping each ScheduledFuture in a FutureCanceller that callers keep in order to cancel the
 * task. Every kind schedules the task identically; kind only selects the tag passed to
 * FutureCanceller, which is 0 to 2 as given and 3 for any other value.
 */
package app.chat2;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DelayedTaskScheduler
{
    public final int kind;

    public final ScheduledThreadPoolExecutor executor;

    public DelayedTaskScheduler(
            ScheduledThreadPoolExecutor executor,
            int kind)
    {
        this.kind = kind;
        this.executor = executor;
    }

    public final Cancellable schedule(Runnable task, long delayMillis)
    {
        // For example, kind 7 or -1 falls to default and gets FutureCanceller kind 3. A delay of
        // zero or below asks the executor to run the task as soon as a pool thread is free.
        switch (kind) {
            case 0: {
                ScheduledFuture<?> future =
                        executor.schedule(
                                task,
                                delayMillis,
                                TimeUnit.MILLISECONDS
                        );
                return new FutureCanceller(future, 0);
            }
            case 1: {
                ScheduledFuture<?> future =
                        executor.schedule(
                                task,
                                delayMillis,
                                TimeUnit.MILLISECONDS
                        );
                return new FutureCanceller(future, 1);
            }
            case 2: {
                ScheduledFuture<?> future =
                        executor.schedule(
                                task,
                                delayMillis,
                                TimeUnit.MILLISECONDS
                        );
                return new FutureCanceller(future, 2);
            }
            default: {
                ScheduledFuture<?> future =
                        executor.schedule(
                                task,
                                delayMillis,
                                TimeUnit.MILLISECONDS
                        );
                return new FutureCanceller(future, 3);
            }
        }
    }
}

/*
 * Holds one shared scheduler backed by a single-thread ScheduledThreadPoolExecutor.
 */
package app.chat2;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public abstract class TaskExecutors {
    public static final DelayedTaskScheduler SCHEDULER = createScheduler();

    private static DelayedTaskScheduler createScheduler() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(6));
        // Cancelled tasks leave the queue at once instead of waiting there until their delay runs
        // out.
        executor.setRemoveOnCancelPolicy(true);
        return new DelayedTaskScheduler(executor, 1);
    }
}

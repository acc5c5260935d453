/*
 * Holds one process-wide DelayedTaskScheduler backed by a single-thread executor that removes
 * cancelled tasks from its queue immediately.
 */
package app.chat2;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public abstract class Schedulers {
    public static final DelayedTaskScheduler SCHEDULER;

    static {
        ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(9));
        scheduledThreadPoolExecutor.setRemoveOnCancelPolicy(true);
        SCHEDULER = new DelayedTaskScheduler(scheduledThreadPoolExecutor, 3);
    }
}

/*
 * Creates, once on class load, a shared scheduler backed by a single named thread.
 */
package app.chat2;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public abstract class ConversationExecutors {
    public static final DelayedTaskScheduler scheduler;

    static {
        ScheduledThreadPoolExecutor scheduledThreadPoolExecutor =
                new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(0));
        // Cancelled tasks leave the queue at once instead of waiting out their delay.
        scheduledThreadPoolExecutor.setRemoveOnCancelPolicy(true);
        scheduler = new DelayedTaskScheduler(scheduledThreadPoolExecutor, 0);
    }
}

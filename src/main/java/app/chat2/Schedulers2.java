/*
 * Holds one shared DelayedTaskScheduler, built once at class load on a single-thread
 * ScheduledThreadPoolExecutor.
 */
package app.chat2;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public abstract class Schedulers2 {
   public static final DelayedTaskScheduler scheduler;

   static {
      ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(8));
      // Cancelled tasks leave the queue immediately instead of waiting out their delay.
      executor.setRemoveOnCancelPolicy(true);
      scheduler = new DelayedTaskScheduler(executor, 2);
   }
}

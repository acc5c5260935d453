/*
 * Feeds Android activity lifecycle callbacks into a ForegroundMonitor that tracks which activities
 * are currently started. Stop and destroy both report the activity as having left. The monitor can
 * then schedule a delayed background flush once no activity remains. Start records the activity
 * and asks the session provider to resume if a background flush has already run. All of these
 * paths share the monitor's lock, its identity map of started activities and its armed and
 * pending-check flags.
 */
package app.chat2;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Objects;

public final class ActivityLifecycleTracker extends Object implements Application.ActivityLifecycleCallbacks {

    public final ForegroundMonitor monitor;

    public ActivityLifecycleTracker(final SessionResumer sessionProvider) {
        super();
        // The monitor posts its delayed flush through the shared main-thread scheduler.
        this.monitor = new ForegroundMonitor(MainThreadScheduler.shared, sessionProvider);
    }

    @Override
    public final void onActivityCreated(final Activity activity, final Bundle bundle) {
    }

    @Override
    public final void onActivityDestroyed(final Activity activity) {
        // During a configuration change, such as a rotation, the activity is still removed, but
        // the monitor then skips scheduling the background flush.
        final boolean changingConfigurations = activity.isChangingConfigurations();
        this.monitor.onActivityLeft(activity, changingConfigurations);
    }

    @Override
    public final void onActivityPaused(final Activity activity) {
        final ForegroundMonitor monitor = this.monitor;
        Objects.requireNonNull(activity, "activity");
        synchronized (monitor.lock) {
            // A pause on an activity not yet recorded counts it as started and cancels any pending
            // flush. An activity already recorded is left untouched.
            if (!monitor.startedActivities.containsKey(activity)) {
                monitor.startedActivities.put(activity, Boolean.TRUE);
                monitor.invalidatePending();
                monitor.armed = true;
                monitor.pendingCheck = false;
            }
        }
    }

    @Override
    public final void onActivityResumed(final Activity activity) {
    }

    @Override
    public final void onActivitySaveInstanceState(final Activity activity, final Bundle bundle) {
    }

    @Override
    public final void onActivityStarted(final Activity activity) {
        final ForegroundMonitor monitor = this.monitor;
        Objects.requireNonNull(activity, "activity");
        boolean resume;
        synchronized (monitor.lock) {
            // A non-null previous value means the activity was already recorded, so a repeated
            // start changes nothing.
            if (monitor.startedActivities.put(activity, Boolean.TRUE) != null) {
                return;
            }

            monitor.invalidatePending();
            // Resume only when a background flush already ran.
            resume = monitor.armed && monitor.pendingCheck;
            // Re-arms the monitor, so a delayed flush is scheduled the next time all activities leave.
            monitor.armed = true;
            monitor.pendingCheck = false;
        }

        // The resume call runs outside the lock, and its runtime failures are swallowed so they do
        // not propagate into the lifecycle callback.
        if (resume) {
            try {
                monitor.sessionProvider.resumeSession();
            } catch (final RuntimeException ignored) {
                // Ignore (best effort).
            }
        }
    }

    @Override
    public final void onActivityStopped(final Activity activity) {
        // This is the same path as destroy. Whichever of stop or destroy runs first removes the
        // activity, and the second finds nothing to remove and returns.
        final boolean changingConfigurations = activity.isChangingConfigurations();
        this.monitor.onActivityLeft(activity, changingConfigurations);
    }
}

/*
 * Decides when the app has gone to the background and flushes the chat session at that point. When
 * the last started activity leaves outside a configuration change and the monitor is armed,
 * onActivityLeft posts a DelayedTask with a 700 ms delay, tagged with the generation it expects.
 * Any later start, pause or leave calls invalidatePending, which cancels that task and moves the
 * generation past its tag. If posting throws, the flush runs inline and pendingCheck is set so the
 * next start resumes the session. The non-final fields are read and written under lock.
 */
package app.chat2;

import android.app.Activity;

import app.auth.DelayedTask;

import java.util.IdentityHashMap;
import java.util.Objects;

public final class ForegroundMonitor {

    public final MainThreadScheduler scheduler;

    public final SessionResumer sessionProvider;

    public final Object lock;

    public final IdentityHashMap startedActivities;

    public long generation;

    public boolean armed;

    public boolean pendingCheck;

    public Cancellable pendingTask;

    public ForegroundMonitor(final MainThreadScheduler scheduler, final SessionResumer sessionProvider) {
        this.lock = new Object();
        this.startedActivities = new IdentityHashMap<>();
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.sessionProvider = sessionProvider;
    }

    /**
     * Every shown caller holds lock. Bumping generation makes a task tagged with an earlier value
     * stale even if its cancel comes too late.
     */
    public final void invalidatePending() {
        ++generation;
        Cancellable pending = pendingTask;
        if (pending != null) {
            pending.cancel();
            pendingTask = null;
        }
    }

    /**
     * The sync flag is read and cleared in one step under the client lock, so two flushes cannot
     * both see it set. The flush calls themselves run outside that lock, and runtime failures are
     * dropped.
     */
    public final void flushSession() {
        try {
            final ChatClient client = sessionProvider.core;
            boolean syncPending;
            ConversationSession session;
            synchronized (client.lock) {
                syncPending = client.syncPending;
                client.syncPending = false;
                session = client.activeChat;
            }

            if (syncPending) {
                client.flushPendingSync();
            }

            if (session != null) {
                session.onAppBackground();
            }

            client.connection.onAppBackground();
        } catch (final RuntimeException ignored) {
            // Ignore (best effort).
        }
    }

    public final void onActivityLeft(final Activity activity, final boolean changingConfigurations) {
        Objects.requireNonNull(activity, "activity");
        boolean flush = false;

        synchronized (this.lock) {
            // Returns when the activity was not recorded or other activities are still started, so
            // only the last one to leave goes further.
            if (this.startedActivities.remove(activity) == null || !this.startedActivities.isEmpty()) {
                return;
            }

            this.invalidatePending();
            if (changingConfigurations || !this.armed) {
                return;
            }

            // Example: generation 4 becomes 5 in invalidatePending and 6 here, so the posted task
            // carries 6. A start before the task runs raises the generation to 7 and cancels it.
            final long expected = this.generation + 1L;
            this.generation = expected;

            Cancellable scheduled = null;
            try {
                scheduled = this.scheduler.postDelayed(
                        new DelayedTask(this, expected, 1),
                        700L
                );

                // The task is kept only if nothing changed state while it was being posted and no
                // inline flush is recorded; otherwise it is cancelled at once.
                flush = this.generation == expected
                        && this.startedActivities.isEmpty()
                        && !this.pendingCheck;

                if (flush) {
                    this.pendingTask = scheduled;
                } else {
                    scheduled.cancel();
                }

                // On this path the flush happens later through the posted task, never inline.
                flush = false;
            } catch (final RuntimeException ignored) {
                // Scheduling failed: flush right away instead.
                if (this.generation == expected && this.startedActivities.isEmpty()) {
                    flush = true;
                    // Marks that a flush already ran, which makes the next onActivityStarted
                    // resume the session.
                    this.pendingCheck = true;
                }
            }
        }

        if (flush) {
            flushSession();
        }
    }
}

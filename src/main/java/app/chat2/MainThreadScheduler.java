/*
 * Schedules delayed work on the Android main looper and returns a handle that removes it again.
 */
package app.chat2;

import android.os.Handler;
import android.os.Looper;

public final class MainThreadScheduler {
    public static final MainThreadScheduler shared = new MainThreadScheduler();
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final Cancellable postDelayed(Runnable task, long delayMs) {
        // Handler.postDelayed returns false when the looper is quitting, and that case is turned
        // into an exception.
        if (!handler.postDelayed(task, delayMs)) {
            throw new IllegalStateException("Unable to schedule Android main-thread task");
        }
        return new HandlerCancellable(this, task);
    }
}

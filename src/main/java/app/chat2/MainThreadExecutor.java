package app.chat2;

import android.os.Handler;
import android.os.Looper;

public final class MainThreadExecutor {
    public static final MainThreadExecutor mainThread = new MainThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * On the main thread the command runs before this returns. Elsewhere it is queued and runs
     * later.
     */
    public final void runOnMainThread(Runnable command) {
        if (Looper.myLooper() == handler.getLooper()) {
            command.run();
        } else {
            handler.post(command);
        }
    }

    /** Always queues the command, even on the main thread, so it runs after the caller's work. */
    public final void post(Runnable command) {
        handler.post(command);
    }

    /** Runs the command on the main thread (the session classes' name for runOnMainThread). */
    public final void dispatch(Runnable command) {
        runOnMainThread(command);
    }
}

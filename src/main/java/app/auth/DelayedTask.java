package app.auth;

import android.text.format.Formatter;

import com.melnobex.host.StorageActivity;

import java.util.Locale;

import app.camera.selector.ErrorResult;
import app.camera.selector.Host;
import app.camera.selector.WorkerThread;
import app.camera.selector.Watchdog;
import app.chat2.ForegroundMonitor;
import app.feedback.MultiplexedHandler;
import app.media.codec.CallbackAdapter;
import app.video.FrameSource;
import app.video.Tracer;
import settings.Checks;
import settings.MessageBuilder;
import settings.MessageDispatcher;

/**
 * The type of target and the meaning of value depend on mode: 0 LoginSessionManager with a
 * generation, 1 ForegroundMonitor with a generation, 2 CallbackAdapter with a byte count, 3
 * Watchdog with milliseconds, otherwise MultiplexedHandler with a frame value.
 */
public final class DelayedTask implements java.lang.Runnable {
    public final int mode;
    public final Object target;
    public final long value;

    public DelayedTask(Object target, long value, int mode) {
        this.mode = mode;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        switch (mode) {
            case 0:
                ((LoginSessionManager)this.target).logout(this.value);
                return;
            case 1:
                ForegroundMonitor monitor = (ForegroundMonitor)this.target;
                long val = this.value;
                Object lock = ((ForegroundMonitor)monitor).lock;
                synchronized (lock) {
                    // Nothing happens if the generation moved on or an activity is still started.
                    // The check and the state change share one lock, and flushSession runs after
                    // the lock is released.
                    if (((ForegroundMonitor)monitor).generation != val || !((ForegroundMonitor)monitor).startedActivities.isEmpty()) {
                        return;
                    }
                    ((ForegroundMonitor)monitor).checkTask = null;
                    ((ForegroundMonitor)monitor).pendingCheck = true;
                }
                ((ForegroundMonitor)monitor).flushSession();
                return;
            case 2:
                CallbackAdapter adapter = (CallbackAdapter)this.target;
                long val2 = this.value;
                StorageActivity storageActivity = (StorageActivity)((CallbackAdapter)adapter).target;
                // Negative byte counts are clamped to 0 before formatting.
                long max = Math.max(0, val2);
                String fileSize = Formatter.formatFileSize(storageActivity, max);
                ((StorageActivity)storageActivity).statusText.setText((CharSequence)fileSize);
                int status = 2131821341;
                ((StorageActivity)storageActivity).setStatus(status, false);
                return;
            case 3:
                Watchdog watchdog = (Watchdog)this.target;
                // timedOut makes sure the abort is reported only once, even if the task runs
                // again.
                if (!((Watchdog)watchdog).timedOut) {
                    ((Watchdog)watchdog).timedOut = true;
                    Tracer.stop();
                    Locale us = Locale.US;
                    StringBuilder sb = new StringBuilder();
                    String s = "Abort: no output sample written in the last ";
                    sb.append(s);
                    // A value of 10000 yields "...in the last 10000 milliseconds."
                    sb.append(this.value);
                    sb.append(" milliseconds. DebugTrace: \"Tracing disabled\"");
                    String msg = sb.toString();
                    // The error is sent to the worker's handler as message 3 with arg1 2.
                    ErrorResult error = ErrorResult.of(7002, new IllegalStateException(msg));
                    Host host = (Host)((Watchdog)watchdog).session.host;
                    WorkerThread worker = host.worker;
                    worker.getClass();
                    java.lang.Thread thread = worker.thread;
                    String deadMsg = "Internal thread is dead.";
                    // The error is posted only after checking that the worker thread is alive.
                    Checks.check(deadMsg, thread.isAlive());
                    MessageDispatcher dispatcher = worker.dispatcher;
                    dispatcher.getClass();
                    MessageBuilder builder = MessageDispatcher.obtain();
                    android.os.Handler handler = ((MessageDispatcher)dispatcher).handler;
                    ((MessageBuilder)builder).message = handler.obtainMessage(3, 2, 0, error);
                    ((MessageBuilder)builder).send();
                }
                return;
            default:
                MultiplexedHandler handler2 = (MultiplexedHandler)this.target;
                long frameVal = this.value;
                FrameSource frameSource = (FrameSource)((MultiplexedHandler)handler2).target;
                ((FrameSource)frameSource).output.onFrameAvailable(frameVal);
                return;
        }
    }
}

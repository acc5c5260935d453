/*
 * Runs a deferred step that carries one long value: mode 0 logs the session manager out for that
 * value, mode 1 finishes a foreground check, and mode 2 shows a byte count on the storage screen.
 * Other modes do nothing.
 */
package app.auth;

import android.text.format.Formatter;

import com.melnobex.host.StorageActivity;

import app.chat2.ForegroundMonitor;
import app.media.codec.CallbackAdapter;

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
                    // The task acts only if the generation still equals its value and no activity
                    // is started; otherwise it returns with nothing changed. When it does act,
                    // flushSession is called after the lock is released.
                    if (((ForegroundMonitor)monitor).generation != val || !((ForegroundMonitor)monitor).startedActivities.isEmpty()) {
                        return;
                    }
                    ((ForegroundMonitor)monitor).pendingTask = null;
                    ((ForegroundMonitor)monitor).pendingCheck = true;
                }
                ((ForegroundMonitor)monitor).flushSession();
                return;
            case 2:
                CallbackAdapter adapter = (CallbackAdapter)this.target;
                long val2 = this.value;
                StorageActivity storageActivity = (StorageActivity)((CallbackAdapter)adapter).target;
                // Negative values are clamped, so -5 is formatted as 0 bytes before the status is
                // set from a string resource.
                long max = Math.max(0, val2);
                String fileSize = Formatter.formatFileSize(storageActivity, max);
                ((StorageActivity)storageActivity).statusText.setText((CharSequence)fileSize);
                int status = 2131821341;
                ((StorageActivity)storageActivity).setStatus(status, false);
                return;
        }
    }
}

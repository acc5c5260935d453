/*
 * Holds two process-wide statics: a Handler on the main looper for posting work to the UI thread,
 * and a single-thread executor that runs background tasks one at a time, in order.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ThreadPools {
  public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
  public static final ExecutorService BG_EXECUTOR = Executors.newSingleThreadExecutor();

}

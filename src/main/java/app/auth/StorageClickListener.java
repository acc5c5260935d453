/*
 * Storage screen button handler. For non-zero modes it queues a CacheSizeTask on a shared
 * executor, paired through DispatchTask3 with a CallbackAdapter that is bound to the activity for
 * completion.
 */
package app.auth;

import android.content.Context;
import android.view.View;

import com.melnobex.host.StorageActivity;

import app.chat2.DispatchTask3;
import app.media.codec.CallbackAdapter;

import app.ui.CacheSizeTask;
import app.ui.ShareHelper2;

/**
 * Mode 0 closes the activity. Any other mode starts background work on ShareHelper2.executor.
 */
public final class StorageClickListener implements View.OnClickListener {

    public final int mode;

    public final StorageActivity activity;

    public StorageClickListener(StorageActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        StorageActivity activity = this.activity;
        switch (mode) {
            case 0:
                activity.finish();
                return;
            default:
                // The loading flag stops a second task from being queued while one is pending; the
                // status is set before the task is queued.
                if (!activity.loading) {
                    activity.setStatus(2131821342, true);
                    CallbackAdapter completion = new CallbackAdapter(16, activity);
                    Context applicationContext = activity.getApplicationContext();
                    // The task gets the application context rather than the activity.
                    CacheSizeTask task = new CacheSizeTask(applicationContext, 2);
                    DispatchTask3 dispatch = new DispatchTask3(task, 14, completion);
                    ShareHelper2.executor.execute(dispatch);
                }
        }
    }
}

/*
 * Shows a full-screen loading view (a spinner above a message) while it restores messages for the
 * signed-in session. onCreate first checks privacy consent and then makes sure the activity runs
 * inside one of the app's own tasks. Only after that does it build the layout and look for a
 * stored session. With no session it shows a two-button dialog and does nothing else. With a
 * session it sets polling, posts a 45-second timeout on the main-thread handler and calls
 * restoreMessages. onDestroy undoes the polling flag and the timeout, and showFailure builds the
 * error dialog for a ProtocolException.
 */
package com.melnobex.host;

import app.ui.WindowStyle;

import app.media.codec.DeferredAction;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import app.auth.PrivacyConsent;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.base.BaseActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.auth.ActionCallback;
import app.auth.LoginSessionManager;
import app.auth.ShareDialogCancelListener;
import app.auth.ShareDialogClickListener;

import app.chat2.ProtocolException;

import app.ui.ShareMarker;


public final class ShareActivity extends BaseActivity implements ShareMarker {
    public static final int DEFAULT_FLAG = 0;

    /**
     * Bound to the main looper, so the timeout task runs on the UI thread; onDestroy removes the
     * task from this same handler.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted as the 45-second timeout only when a session exists, and removed in onDestroy so it
     * does not fire after the activity is gone.
     */
    public final DeferredAction timeoutTask = new DeferredAction(20, this);
    public boolean ready;
    /**
     * Set to true just before the restore starts and back to false in onDestroy.
     */
    public boolean polling;
    public FrameLayout rootLayout;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowStyle.applyWindowColor(this, 2131099715);
        // When requireConsent returns false, onCreate stops here: no layout is built and no
        // restore is started.
        if (!PrivacyConsent.requireConsent(this)) {
            return;
        }
        // Relaunch in a new task when this activity's task is not among the app's tasks.
        if (!isTaskRoot()) {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            int taskId = getTaskId();
            boolean alive = false;
            // If the ActivityManager is unavailable, alive stays false and the activity is
            // relaunched in a new task.
            if (manager != null) {
                for (ActivityManager.AppTask appTask : manager.getAppTasks()) {
                    ActivityManager.RecentTaskInfo info = appTask.getTaskInfo();
                    // From API 29 the task id is read from the taskId field; earlier releases
                    // expose it as RecentTaskInfo.id.
                    int id = Build.VERSION.SDK_INT >= 29 ? info.taskId : info.id;
                    if (id == taskId) {
                        alive = true;
                        break;
                    }
                }
            }
            if (!alive) {
                // Copying the launching intent keeps its action, data and extras; only the target
                // class and the NEW_TASK flag are added.
                Intent restart = new Intent(getIntent());
                restart.setClass(this, ShareActivity.class);
                restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(restart);
                finish();
                return;
            }
        }
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(ContextCompat.getColor(this, 2131099750));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        ProgressBar progressBar = new ProgressBar(this);
        // Converts 32 dp to pixels, for example 64 px at density 2.0; the message margin below
        // uses the same conversion.
        int progressSize = Math.round(32 * getResources().getDisplayMetrics().density);
        content.addView(progressBar, new LinearLayout.LayoutParams(progressSize, progressSize));
        TextView message = new TextView(this);
        message.setText(2131821334);
        message.setTextColor(ContextCompat.getColor(this, 2131099818));
        message.setTextSize(14);
        // -2 is WRAP_CONTENT; the -1 values further down are MATCH_PARENT, so the centred column
        // fills the frame.
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(-2, -2);
        messageParams.topMargin = Math.round(12 * getResources().getDisplayMetrics().density);
        content.addView(message, messageParams);
        rootLayout.addView(content, new FrameLayout.LayoutParams(-1, -1));
        setContentView(rootLayout);
        // Without a stored session only the dialog is shown, so no polling or timeout is ever
        // scheduled.
        if (!LoginSessionManager.getInstance(this).sessionStore.hasSession()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(2131821336);
            builder.setMessage(2131821335);
            AlertDialog.Builder buttons = builder
                    .setNegativeButton(2131821331, new ShareDialogClickListener(this, 0))
                    .setPositiveButton(2131821338, new ShareDialogClickListener(this, 1));
            // The cancel listener covers dismissal by back press or an outside tap, which neither
            // button listener sees.
            buttons.setOnCancelListener(new ShareDialogCancelListener(this, 0));
            buttons.create().show();
            return;
        }
        polling = true;
        // Scheduled before restoreMessages is called, so the timeout covers the whole restore.
        handler.postDelayed(timeoutTask, 45000L);
        LoginSessionManager.getInstance(this).restoreMessages(new ActionCallback(2, this));
    }

    @Override
    public final void onDestroy() {
        polling = false;
        handler.removeCallbacks(timeoutTask);
        super.onDestroy();
    }

    /**
     * A code category of 4 selects one message string; every other category gets the general one.
     */
    public final void showFailure(ProtocolException throwable) {
        int messageRes = throwable.code.category == 4
                ? 2131821337
                : 2131821332;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(2131821333);
        builder.setMessage(messageRes);
        // This dialog has only one button; its listener uses index 2, which keeps it apart from
        // the two session-dialog buttons.
        AlertDialog.Builder buttons = builder.setPositiveButton(2131821331, new ShareDialogClickListener(this, 2));
        buttons.setOnCancelListener(new ShareDialogCancelListener(this, 1));
        buttons.create().show();
    }
}

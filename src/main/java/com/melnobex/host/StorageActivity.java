/*
 * Shows a storage screen whose single action button stays disabled while a cache-size computation
 * runs on the shared CacheFiles executor. onCreate wires the header back button and the action
 * button to StorageClickListener with indexes 0 and 1. It puts the button into the loading state
 * and then submits a DispatchTask3 that wraps a CacheSizeTask and a CallbackAdapter bound to this
 * activity. setStatus is the single method that switches the button between its loading and ready
 * looks.
 */
package com.melnobex.host;

import app.ui.WindowStyle;

import app.media.codec.CallbackAdapter;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import app.base.BaseActivity;

import app.auth.StorageClickListener;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

import app.chat2.DispatchTask3;

import app.ui.CacheFiles;
import app.ui.CacheSizeTask;
import app.ui.ShareHelper;

public final class StorageActivity extends BaseActivity {
    public static final int DEFAULT_FLAG = 0;
    public boolean loading;
    public TextView statusText;
    public Button actionButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowStyle.applyWindowColor(this, 2131099721);
        setContentView(2131558439);
        HostPageHeaderView header = (HostPageHeaderView) findViewById(2131362431);
        WindowStyle.applyHeaderInsets(findViewById(2131362432), header);
        header.getBackButton().setOnClickListener(new StorageClickListener(this, 0));
        statusText = (TextView) findViewById(2131362433);
        actionButton = (Button) findViewById(2131362430);
        actionButton.setOnClickListener(new StorageClickListener(this, 1));
        // The button starts disabled, dimmed and showing the loading label, before the background
        // task is submitted.
        setStatus(2131821340, true);
        CallbackAdapter callback = new CallbackAdapter(16, this);
        ExecutorService executor = CacheFiles.executor;
        Context applicationContext = getApplicationContext();
        // The task gets the application context, not the activity, so the work on the executor
        // does not hold the activity itself.
        CacheSizeTask contextHolder = new CacheSizeTask(applicationContext, 1);
        DispatchTask3 task = new DispatchTask3(contextHolder, 14, callback);
        CacheFiles.executor.execute(task);
    }

    /**
     * loading true disables the button and draws it at 70% alpha, while false enables it at full
     * alpha; the label is set in both cases and statusText is left unchanged.
     */
    public final void setStatus(int actionLabelRes, boolean loading) {
        this.loading = loading;
        actionButton.setEnabled(!loading);
        actionButton.setText(actionLabelRes);
        actionButton.setAlpha(loading ? 0.7f : 1.0f);
    }
}

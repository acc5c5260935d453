package com.melnobex.host;

import common.Strings;

import android.app.Application;
import android.content.res.Configuration;
import android.support.v4.media.session.b_2;

import app.auth.ActionCallback;
import app.auth.LoginSessionManager;
import auth.MessageStore;
import app.auth.StartupTask;

public final class HostApplication extends Application {
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
    }

    /**
     * The theme is applied first, so the stored mode is in effect before any startup work.
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        Strings.applyTheme(this, Strings.getThemeMode(this), null);
        // Session restore and startup work are skipped entirely when b_2.g returns false.
        if (b_2.g(this)) {
            LoginSessionManager loginManager = LoginSessionManager.getInstance(this);
            MessageStore messageStore = loginManager.messageStore;
            if (b_2.g(messageStore.context)) {
                messageStore.runOnMainThread(new StartupTask(messageStore, 0));
            }
            // Messages are restored only when a stored session exists.
            if (loginManager.sessionStore.hasSession()) {
                loginManager.restoreMessagesWhenReady(new ActionCallback(0, loginManager));
            }
        }
    }

    /**
     * Reapplied with the new configuration so the stored theme mode stays in force.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Strings.applyTheme(this, Strings.getThemeMode(this), newConfig);
    }
}

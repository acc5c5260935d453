/*
 * Applies the stored theme mode when the process starts and again on every configuration change.
 * When privacy consent is present, it also posts a StartupTask through the PushManager and asks
 * for messages to be restored for a saved session.
 */
package com.melnobex.host;

import app.ui.ThemeModes;

import android.app.Application;
import android.content.res.Configuration;
import app.auth.PrivacyConsent;

import app.auth.ActionCallback;
import app.auth.LoginSessionManager;
import app.auth.PushManager;
import app.auth.StartupTask;

public final class HostApplication extends Application {
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        ThemeModes.applyTheme(this, ThemeModes.getThemeMode(this), null);
        // Session restore and startup work are skipped entirely without privacy consent.
        if (PrivacyConsent.hasConsent(this)) {
            LoginSessionManager loginManager = LoginSessionManager.getInstance(this);
            PushManager messageStore = loginManager.messageStore;
            // Consent is checked again against the push manager's own app reference before
            // StartupTask is posted to the main thread.
            if (PrivacyConsent.hasConsent(messageStore.app)) {
                messageStore.runOnMainThread(new StartupTask(messageStore, 0));
            }
            // Message restore is requested only when a login session already exists.
            if (loginManager.sessionStore.hasSession()) {
                loginManager.restoreMessagesWhenReady(new ActionCallback(0, loginManager));
            }
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ThemeModes.applyTheme(this, ThemeModes.getThemeMode(this), newConfig);
    }
}

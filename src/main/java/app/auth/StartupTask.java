/*
 * Runs one of three PushManager steps, chosen by kind. Kind 0 rebuilds a config from the cached
 * key, secret and channel plus the bound alias, and applies it when it is valid. Kind 1 clears the
 * badge, resets the call queue and the config, may start push with the cached credentials, and
 * then unbinds the alias. Any other kind tells the push agent the app started and passes the
 * current alias to the call queue as a CallAliasTask of kind 0.
 */
package app.auth;

import android.content.SharedPreferences;

import com.umeng.message.PushAgent;

public final class StartupTask implements Runnable {
    public final int kind;
    public final PushManager owner;

    public StartupTask(PushManager loginSession, int kind) {
        this.kind = kind;
        this.owner = loginSession;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                PushManager session = this.owner;
                SharedPreferences prefs = session.prefs;
                String appKey = prefs.getString("cached_app_key", "");
                String messageSecret = prefs.getString("cached_message_secret", "");
                String channel = prefs.getString("cached_channel", "official");
                String aliasType = session.boundAliasType;
                // The bound alias is reused only if it was bound under the cached app key;
                // otherwise the blank alias makes the config invalid.
                String alias = appKey.equals(session.boundAppKey) ? session.boundAlias : "";
                PushConfig config = new PushConfig(true, appKey, messageSecret, channel, aliasType, alias);
                if (!config.isValid()) {
                    config = PushConfig.DEFAULT;
                }
                // DEFAULT is never valid, so applyConfig runs only when the cached values and
                // alias are all present.
                if (config.isValid()) {
                    session.applyConfig(config);
                    return;
                }
                return;
            case 1:
                PushManager closing = this.owner;
                closing.setBadge(0);
                CallPushManager queue = closing.queue;
                // getClass() throws NullPointerException here if the queue is null.
                queue.getClass();
                queue.runOnMain(new ResetRunnable(queue, 1));
                closing.config = PushConfig.DEFAULT;
                // Push is started only with privacy consent, when no agent exists yet and an alias
                // and alias type are still bound.
                if (PrivacyConsent.hasConsent(closing.app) && closing.agent == null && !closing.boundAlias.isEmpty() && !closing.boundAliasType.isEmpty()) {
                    SharedPreferences cachedPrefs = closing.prefs;
                    String cachedAppKey = cachedPrefs.getString("cached_app_key", "");
                    // The alias is blank here, so only the key and secret are checked instead of
                    // isValid.
                    PushConfig cachedConfig = new PushConfig(true, cachedAppKey, cachedPrefs.getString("cached_message_secret", ""), cachedPrefs.getString("cached_channel", "official"), "im_user", "");
                    if (!cachedConfig.appKey.isEmpty() && !cachedConfig.messageSecret.isEmpty()) {
                        closing.initPush(cachedConfig);
                    }
                }
                // Runs after the optional initPush, so the unbind can use a newly created agent.
                closing.unbindAlias();
                return;
            default:
                PushManager starting = this.owner;
                PushAgent pushAgent = starting.agent;
                if (pushAgent != null) {
                    pushAgent.onAppStart();
                }
                String currentAlias = starting.currentAlias();
                CallPushManager startQueue = starting.queue;
                startQueue.getClass();
                // Kind 0 starts a dispatch only if the queue is active and already holds this same
                // alias.
                startQueue.runOnMain(new CallAliasTask(startQueue, currentAlias, 0));
                return;
        }
    }
}

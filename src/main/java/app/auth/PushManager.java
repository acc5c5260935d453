/*
 * Drives the Umeng push SDK: it keeps the last push configuration and alias binding in the
 * "umeng_push" preferences, sets up the agent, and keeps one alias bound to the current account.
 * applyConfig is the entry point; it requires privacy consent, then initialises the agent or
 * rebinds the alias. A changed app key resets the queue and unbinds instead. aliasPending lets
 * only one bindAlias or unbindAlias request run at a time, and the callbacks, run on the main
 * thread, clear it. Incoming messages and intents are parsed into call or badge payloads, and
 * calls go to the CallPushManager queue.
 */
package app.auth;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.melnobex.host.MainActivity;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

import app.media.codec.EnableCallback;
import app.ui.PermissionRequestContract;
import androidx.core.content.ContextCompat;

import org.android.agoo.xiaomi.MiPushRegistar;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushManager {
    public final Application app;
    public final SharedPreferences prefs;
    public final CallPushManager queue;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts as DEFAULT and drops back to it when the app key changes; currentAlias and applyBadge
     * read its alias.
     */
    public PushConfig config = PushConfig.DEFAULT;
    public PushAgent agent;
    /**
     * The key the agent was initialised with, empty until initPush runs; applyConfig compares it
     * to detect a key change.
     */
    public String appKey = "";
    public String boundAlias;
    public String boundAliasType;
    public String boundAppKey;
    /**
     * bindAlias and unbindAlias do nothing while this is false.
     */
    public boolean enabled;
    public boolean miRegistered;
    /**
     * True while an addAlias or deleteAlias request is outstanding; both bind methods return early
     * while it is set.
     */
    public boolean aliasPending;
    public boolean aliasBound;

    public PushManager(Context context) {
        app = (Application) context.getApplicationContext();
        prefs = app.getSharedPreferences("umeng_push", Context.MODE_PRIVATE);
        queue = new CallPushManager(app);
        boundAlias = prefs.getString("bound_alias", "");
        boundAliasType = prefs.getString("bound_alias_type", "");
        // Falls back to the cached app key when no binding key was stored.
        boundAppKey = prefs.getString("bound_app_key", prefs.getString("cached_app_key", ""));
    }

    public void applyConfig(PushConfig next) {
        // Without consent, nothing is cached or initialised.
        if (!PrivacyConsent.hasConsent(app)) {
            return;
        }
        // An invalid config schedules an unbind on the main thread instead of clearing the binding
        // at once.
        if (!next.isValid()) {
            unbindLater();
            return;
        }
        // bound_app_key is written with the in-memory value, which the constructor may have taken
        // from cached_app_key.
        prefs.edit()
                .putString("cached_app_key", next.appKey)
                .putString("cached_message_secret", next.messageSecret)
                .putString("cached_channel", next.channel)
                .putString("bound_app_key", boundAppKey)
                .apply();
        // Once the agent exists its key is not changed in place: config falls back to DEFAULT, the
        // queue is reset, the old alias is unbound, and agent.enable is skipped on this path.
        if (agent != null && !appKey.equals(next.appKey)) {
            config = PushConfig.DEFAULT;
            queue.runOnMain(new ResetRunnable(queue, 1));
            unbindAlias();
            return;
        }
        config = next;
        UMConfigure.submitPolicyGrantResult(app, true);
        // initPush assigns agent, so both branches reach the enable call with agent set.
        if (agent == null) {
            initPush(next);
        } else {
            bindAlias();
        }
        agent.enable(new EnableCallback(28));
    }

    public void requestNotificationPermission(Activity activity) {
        // Asks only on API 33 and above, where POST_NOTIFICATIONS is a runtime permission, and
        // only while the push config is valid.
        if (!config.isValid() || Build.VERSION.SDK_INT < 33) {
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            PermissionRequestContract.requestPermissionsWithPurpose(activity,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    7201);
        }
    }

    public void bindAlias() {
        if (!enabled || agent == null || aliasPending) {
            return;
        }
        if (!config.isValid()) {
            unbindAlias();
            return;
        }
        // Cases: if the config alias and type match the bound pair and aliasBound is true, it
        // returns; if a different pair is bound, it unbinds first and returns; if nothing is
        // bound, or the pair matches but aliasBound is false, it goes on to addAlias.
        if (!config.alias.equals(boundAlias) || !config.userType.equals(boundAliasType)) {
            if (!boundAlias.isEmpty() && !boundAliasType.isEmpty()) {
                // The previous account's alias must be removed before a new one is bound.
                unbindAlias();
                return;
            }
        } else if (aliasBound) {
            return;
        }
        final String alias = config.alias;
        final String aliasType = config.userType;
        // Set before the SDK call so that no second request starts before the callback clears it.
        aliasPending = true;
        agent.addAlias(alias, aliasType,
                new AliasCallback(this, alias, aliasType));
    }

    public void unbindAlias() {
        if (!enabled || agent == null || aliasPending || boundAlias.isEmpty() || boundAliasType.isEmpty()) {
            return;
        }
        final String alias = boundAlias;
        final String aliasType = boundAliasType;
        aliasPending = true;
        // The result arrives through PushCallbacks.onMessage.
        agent.deleteAlias(alias, aliasType, new PushCallbacks(this));
    }

    public void unbindLater() {
        runOnMainThread(new StartupTask(this, 1));
    }

    public void initPush(PushConfig next) {
        // Recorded first so that applyConfig can detect a later key change.
        appKey = next.appKey;
        // Device identifier collection and SDK logging are switched off before UMConfigure.init.
        com.umeng.commonsdk.UMConfigure.enableImeiCollection(false);
        com.umeng.commonsdk.UMConfigure.enableImsiCollection(false);
        com.umeng.commonsdk.UMConfigure.enableIccidCollection(false);
        com.umeng.commonsdk.UMConfigure.enableWiFiMacCollection(false);
        com.umeng.commonsdk.UMConfigure.enableAplCollection(false);
        com.umeng.commonsdk.UMConfigure.enableInstallReferrerCollection(false);
        com.umeng.commonsdk.UMConfigure.setLogEnabled(false);
        com.umeng.commonsdk.UMConfigure.init(app, next.appKey, next.channel,
                com.umeng.commonsdk.UMConfigure.DEVICE_TYPE_PHONE, next.messageSecret);

        agent = PushAgent.getInstance(app);
        agent.setResourcePackageName(MainActivity.class.getPackage().getName());
        agent.setPackageListenerEnable(false);
        agent.setMessageHandler(new PushMessageHandler(this));
        agent.setNotificationClickHandler(new NotificationClickHandler(this));
        agent.setNotificationOnForeground(false);
        agent.setNotificationChannelName("新消息");
        agent.onAppStart();
        agent.register(new PushCallbacks(this));
        // Ensures the MiPushRegistar registration runs at most once per PushManager, even if
        // initPush runs again.
        if (!miRegistered) {
            miRegistered = true;
            Object[] args = {app, "MI_PUSH_APP_ID", "MI_PUSH_APP_KEY"};
            try {
                // The Xiaomi channel is registered reflectively.
                Class<?>[] parameterTypes = new Class<?>[args.length];
                for (int i = 0; i < args.length; i++) {
                    // The parameter types come from the arguments, so getMethod looks up
                    // register(Context, String, String).
                    parameterTypes[i] = args[i] instanceof Context ? Context.class : String.class;
                }
                MiPushRegistar.class.getMethod("register", parameterTypes).invoke(null, args);
            } catch (ReflectiveOperationException | RuntimeException e) {
                e.getMessage();
            }
        }
    }

    public String currentAlias() {
        // With no valid config, e.g. after an app key change, it returns the last bound alias
        // instead.
        return config.isValid() ? config.alias : boundAlias;
    }

    public void handleCall(UMessage message, long deliveredAt) {
        JSONObject call = extractCall(message);
        if (call != null) {
            queue.runOnMain(new DispatchTask(queue, call, currentAlias(), deliveredAt));
        }
    }

    public void handleIntent(Intent intent) {
        String alias = currentAlias();
        CallPushManager callQueue = queue;

        // Matches the extras branch of extractCall: the intent's call JSON is wrapped as {type:
        // "call", call: ...}, malformed JSON is dropped, and the delivery time is passed as 0.
        if (intent != null && "call".equals(intent.getStringExtra("type"))) {
            String callJson = intent.getStringExtra("call");
            if (callJson != null && !callJson.trim().isEmpty()) {
                try {
                    JSONObject normalized = new JSONObject()
                            .put("type", "call")
                            .put("call", new JSONObject(callJson));
                    callQueue.runOnMain(new DispatchTask(callQueue, normalized, alias, 0));
                } catch (JSONException ignored) {
                }
            }
        }
    }

    public void setBadge(int count) {
        // Clamped to 0..100; e.g. -3 becomes 0 and 250 becomes 100.
        int badge = Math.min(100, Math.max(0, count));
        try {
            JSONObject raw = new JSONObject()
                    .put("body", new JSONObject().put("badge", badge));
            // The badge is applied by handing UmengMessageHandler a built message whose body holds
            // only the badge.
            new UmengMessageHandler().setBadgeNum(app, new UMessage(raw));
        } catch (JSONException | RuntimeException exception) {
            exception.getMessage();
        }
    }

    /**
     * Call extras take priority, and malformed call JSON there returns null without checking the
     * custom payload; an empty call extra falls through to the custom string, which must itself be
     * JSON with type "call".
     */
    public static JSONObject extractCall(UMessage message) {
        if (message != null && message.extra != null && "call".equals(message.extra.get("type"))) {
            String callJson = message.extra.get("call");
            if (callJson != null && !callJson.trim().isEmpty()) {
                try {
                    return new JSONObject()
                            .put("type", "call")
                            .put("call", new JSONObject(callJson));
                } catch (JSONException exception) {
                    return null;
                }
            }
        }
        String raw = message == null ? null : message.getCustom();
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }
        try {
            JSONObject payload = new JSONObject(raw);
            if ("call".equals(payload.optString("type", ""))) {
                return payload;
            }
        } catch (JSONException ignored) {
        }
        return null;
    }

    public static void applyBadge(PushManager owner, UMessage message) {
        JSONObject payload = null;
        if (message != null && message.extra != null && "badge".equals(message.extra.get("type"))) {
            // The whole extras map becomes the payload, so its badge and account_alias keys are
            // read from it.
            payload = new JSONObject(message.extra);
        } else {
            String raw = message == null ? null : message.getCustom();
            if (raw != null && !raw.trim().isEmpty()) {
                try {
                    JSONObject custom = new JSONObject(raw);
                    if ("badge".equals(custom.optString("type"))) {
                        payload = custom;
                    }
                } catch (JSONException ignored) {
                }
            }
        }
        if (payload == null) {
            return;
        }
        // A badge tagged with account_alias applies only when it matches the alias of a valid
        // current config; untagged badges always apply.
        if (payload.has("account_alias")) {
            String alias = payload.optString("account_alias");
            if (!owner.config.isValid() || !owner.config.alias.equals(alias)) {
                return;
            }
        }
        // A badge count set by the SDK wins; a negative value falls back to the payload's badge
        // field, where -1 means no update.
        int count = message.getBadgeSet();
        if (count < 0) {
            count = payload.optInt("badge", -1);
        }
        if (count >= 0) {
            owner.setBadge(count);
        }
    }

    /**
     * Resets the binding in memory and removes the three bound_ keys; the cached_ config keys are
     * kept.
     */
    public static void clearBinding(PushManager owner) {
        owner.boundAlias = "";
        owner.boundAliasType = "";
        owner.boundAppKey = "";
        owner.aliasBound = false;
        owner.prefs.edit()
                .remove("bound_alias")
                .remove("bound_alias_type")
                .remove("bound_app_key")
                .apply();
    }

    public void runOnMainThread(Runnable task) {
        // Runs at once when already on the main thread, so the caller sees the effect immediately;
        // otherwise it posts to the main handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }
}

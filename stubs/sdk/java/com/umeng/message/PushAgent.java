// Stand-in of the Umeng push SDK's PushAgent (Umeng push can't be had here): only the members the app calls, plus
// deliver and click, through which a run (a test, the start driver) hands the app a push message or a notification tap.
// Registration gives a device token kept in the app's preferences; aliases are kept per type in memory; callbacks
// arrive later on the main thread, as the SDK's do.
package com.umeng.message;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.api.UPushAliasCallback;
import com.umeng.message.api.UPushRegisterCallback;
import com.umeng.message.entity.UMessage;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PushAgent {
    private static PushAgent instance;

    public final Application app;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public UmengMessageHandler messageHandler;
    public UmengNotificationClickHandler clickHandler;
    /** Package whose launcher icon the default notification shows. */
    public String resourcePackageName;
    /** Whether the SDK watches package installs; the app turns it off. */
    public boolean packageListenerEnabled = true;
    /** Whether notification messages are shown while the app is in the foreground. */
    public boolean notificationOnForeground = true;
    /** Name of the channel default notifications are posted on. */
    public String notificationChannelName = "Push";
    /** Times onAppStart ran: the SDK counts app launches. */
    public int appStarts;
    /** Device token once registered, else null. */
    public String deviceToken;
    /** Whether messages are delivered; enable and disable switch it. */
    public boolean enabled = true;
    /** Bound aliases by alias type. */
    public final Map<String, Set<String>> aliases = new HashMap<>();
    /** Badge count last set through UmengMessageHandler.setBadgeNum, -1 before any. */
    public int badge = -1;
    /**
     * Activities started and not yet stopped since the agent was made: more than 0 means the app is in the
     * foreground. The agent counts from its making on, so it should be made before the first activity starts.
     */
    public int startedActivities;

    private PushAgent(Application application) {
        app = application;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { startedActivities++; }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { startedActivities = Math.max(0, startedActivities - 1); }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    /** The process's one agent. */
    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent((Application) context.getApplicationContext());
        }
        return instance;
    }

    /** Sets the package whose resources (the launcher icon) the default notification uses. */
    public void setResourcePackageName(String packageName) {
        resourcePackageName = packageName;
    }

    /** Turns the SDK's package-install watching on or off. */
    public void setPackageListenerEnable(boolean enable) {
        packageListenerEnabled = enable;
    }

    /** Sets the handler that receives arriving messages. */
    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    /** Sets the handler that receives notification taps. */
    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        clickHandler = handler;
    }

    /** Whether notification messages are shown while the app is in the foreground. */
    public void setNotificationOnForeground(boolean show) {
        notificationOnForeground = show;
    }

    /** Sets the name of the channel default notifications are posted on. */
    public void setNotificationChannelName(String name) {
        notificationChannelName = name;
    }

    /** Counts an app launch. */
    public void onAppStart() {
        appStarts++;
    }

    /**
     * Registers this device: needs UMConfigure.init with a key and secret and a granted privacy policy. The token
     * is made once and kept in preferences, so it stays the same across runs of one install.
     */
    public void register(final UPushRegisterCallback callback) {
        if (!UMConfigure.isInitialized() || !UMConfigure.policyGranted) {
            final String reason = UMConfigure.isInitialized() ? "privacy policy not granted" : "UMConfigure.init not called";
            mainHandler.post(() -> callback.onFailure("-1", reason));
            return;
        }
        SharedPreferences prefs = app.getSharedPreferences("umeng_push_agent", Context.MODE_PRIVATE);
        String token = prefs.getString("device_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            prefs.edit().putString("device_token", token).apply();
        }
        deviceToken = token;
        final String registered = token;
        mainHandler.post(() -> callback.onSuccess(registered));
    }

    /** Turns message delivery on; fails before UMConfigure.init. */
    public void enable(IUmengCallback callback) {
        switchDelivery(true, callback);
    }

    /** Turns message delivery off; fails before UMConfigure.init. */
    public void disable(IUmengCallback callback) {
        switchDelivery(false, callback);
    }

    private void switchDelivery(boolean on, final IUmengCallback callback) {
        if (!UMConfigure.isInitialized()) {
            mainHandler.post(() -> callback.onFailure("-1", "UMConfigure.init not called"));
            return;
        }
        enabled = on;
        mainHandler.post(callback::onSuccess);
    }

    /** Binds an alias of a type to this device; needs a registered device and a non-empty alias and type. */
    public void addAlias(String alias, String type, final UPushAliasCallback callback) {
        final String refusal = aliasRefusal(alias, type);
        if (refusal != null) {
            mainHandler.post(() -> callback.onMessage(false, refusal));
            return;
        }
        Set<String> bound = aliases.get(type);
        if (bound == null) {
            bound = new LinkedHashSet<>();
            aliases.put(type, bound);
        }
        bound.add(alias);
        mainHandler.post(() -> callback.onMessage(true, "alias added"));
    }

    /** Unbinds an alias of a type from this device; deleting an alias not bound succeeds too. */
    public void deleteAlias(String alias, String type, final UPushAliasCallback callback) {
        final String refusal = aliasRefusal(alias, type);
        if (refusal != null) {
            mainHandler.post(() -> callback.onMessage(false, refusal));
            return;
        }
        Set<String> bound = aliases.get(type);
        if (bound != null) {
            bound.remove(alias);
        }
        mainHandler.post(() -> callback.onMessage(true, "alias deleted"));
    }

    private String aliasRefusal(String alias, String type) {
        if (deviceToken == null) {
            return "device not registered";
        }
        if (alias == null || alias.isEmpty() || type == null || type.isEmpty()) {
            return "alias and type must not be empty";
        }
        return null;
    }

    /**
     * Hands an arriving message to the app's message handler, on the calling thread: notification messages to
     * dealWithNotificationMessage, others to dealWithCustomMessage. Nothing arrives unless the device is registered,
     * push is enabled and the privacy policy granted; returns whether the message was delivered.
     */
    public static boolean deliver(Context context, UMessage message) {
        PushAgent agent = getInstance(context);
        if (agent.deviceToken == null || !agent.enabled || !UMConfigure.policyGranted) {
            return false;
        }
        UmengMessageHandler handler = agent.messageHandler != null ? agent.messageHandler : new UmengMessageHandler();
        if ("notification".equals(message.display_type)) {
            handler.dealWithNotificationMessage(agent.app, message);
        } else {
            handler.dealWithCustomMessage(agent.app, message);
        }
        return true;
    }

    /** The user taps the notification of a message: hands it to the app's click handler, on the calling thread. */
    public static void click(Context context, UMessage message) {
        PushAgent agent = getInstance(context);
        UmengNotificationClickHandler handler =
                agent.clickHandler != null ? agent.clickHandler : new UmengNotificationClickHandler();
        handler.launchApp(agent.app, message);
    }
}

package com.melnobex.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the job tests share: the server stand-in, a fresh user on it, and the app's own screens driven as a person
 * would (consent, the login screen). Every test starts the server first (TestServer), before any TLS use.
 */
public final class AppFlow {
    private static final AtomicInteger USERS = new AtomicInteger();

    private AppFlow() {
    }

    /**
     * Lets the main thread and the app's background work (HTTPS to the stand-in) run until the condition holds; the
     * main looper's clock moves with the real time.
     */
    public static boolean settle(long maxMs, BooleanSupplier done) {
        long end = System.currentTimeMillis() + maxMs;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            // The looper clock follows the real one, so delayed work (timers, tickers) runs when due.
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
            last = now;
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Lets the app run for a while with no condition. */
    public static void settle(long ms) {
        settle(ms, () -> false);
    }

    /** A user name no other test uses in this JVM (the server stand-in lives as long as the JVM). */
    public static String newUserName(String prefix) {
        return prefix + System.nanoTime() % 1000000 + "_" + USERS.incrementAndGet();
    }

    /** Registers a user on the server stand-in through its console, as another person would. */
    public static String registerOnServer(String prefix, String password) throws Exception {
        String name = newUserName(prefix);
        TestServer.exec("register " + name + " " + password);
        return name;
    }

    /** Accepts the privacy policy the way the consent dialog's accept button stores it. */
    public static void giveConsent() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("host_privacy", 0).edit().putInt("xiaomi_accepted_version", 2).commit();
    }

    /**
     * Logs in and returns the main screen once the IM client is ready (its first home answer is in), as a user has it
     * once the main screen has loaded: friend, group and search calls refuse before that.
     */
    public static ActivityController<MainActivity> logIn(String name, String password) throws Exception {
        ActivityController<MainActivity> main = openMainScreen(name, password);
        if (!settle(15000, AppFlow::imReady)) throw new AssertionError("the IM connection did not become ready");
        return main;
    }

    /** The IM client has its session and its first home answer. */
    public static boolean imReady() {
        app.common.SdkRuntime runtime = app.chat2.ImFacade.instance;
        return runtime != null && ((app.chat2.ChatClient) runtime.fourth).isReady();
    }

    /**
     * Logs in through LoginActivity (account, password, submit) and returns the MainActivity it opens, at once: the IM
     * client may not be ready yet.
     */
    public static ActivityController<MainActivity> openMainScreen(String name, String password) throws Exception {
        TestServer.start();
        giveConsent();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = login.get();
        settle(3000, () -> activity.submitButton.isEnabled());
        ((EditText) activity.findViewById(2131361877)).setText(name);
        ((EditText) activity.findViewById(2131361872)).setText(password);
        activity.submitButton.performClick();
        Intent[] next = new Intent[1];
        // Robolectric keeps every screen's started intents, latest first: one that an earlier screen started late (the
        // main screen's notification permission request) can come before the login's.
        if (!settle(10000, () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && next[0].getComponent() != null
                && MainActivity.class.getName().equals(next[0].getComponent().getClassName()))) {
            throw new AssertionError("login did not open the main screen: " + activity.errorText.getText());
        }
        login.pause().stop().destroy();
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup();
    }

    /** The next activity an activity started, built and shown, or null. */
    public static ActivityController<? extends Activity> follow(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) return null;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Taps the profile tab of the main screen (tab 2) and returns the ProfileFragment it shows. */
    public static app.auth.ProfileFragment openProfileTab(MainActivity main) {
        main.findViewById(2131362446).performClick();
        settle(3000, () -> main.getSupportFragmentManager().findFragmentById(2131361991) instanceof app.auth.ProfileFragment);
        return (app.auth.ProfileFragment) main.getSupportFragmentManager().findFragmentById(2131361991);
    }

    /** Hands a finished screen's result back to the screen that started it for a result, as Android does. */
    public static void returnResult(Activity to, Activity finished) {
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        settle(200);
    }

    /**
     * Ends what the app's process keeps in statics (the IM client and its socket, the login manager), as when Android
     * kills the process; preferences and files stay. The next HostApplication.onCreate starts from the stored state.
     */
    public static void killProcess() {
        app.common.SdkRuntime runtime = app.chat2.ImFacade.instance;
        if (runtime != null) ((app.chat2.ChatClient) runtime.fourth).reset();
        app.chat2.ImFacade.instance = null;
        app.chat2.ImFacade.pendingListeners.clear();
        app.chat2.ImFacade.pendingRunnables.clear();
        app.auth.LoginSessionManager.instance = null;
        app.compat.CompatHelper.resetFlags();
    }

    /**
     * Gives the host device a camera and a camera app (answering ACTION_IMAGE_CAPTURE), as a phone has; Robolectric's
     * has none (the avatar page's photo choice launches it; its gallery choice needs none).
     */
    public static void deviceCamera() {
        android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(pm).addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }
}

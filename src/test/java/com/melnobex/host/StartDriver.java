package com.melnobex.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import app.ui.QrCameraTest;
import app.ui.QrScanFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's driver (tools/start.sh), not a test: launches the app under Robolectric as Android would
 * (HostApplication, then the manifest's launcher activity), prints the visible screen and writes it as
 * target/screen.png, then reads commands from standard input and shows the screen again after each:
 * {@code tap <id-name|text>}, {@code press <id-name|text>} (long press), {@code type <id-name|hint> <text>}, {@code back},
 * {@code wait <ms>}, {@code allow} (the last permission request), {@code hold <id-name|text|x,y> <ms>} (a finger held
 * down, e.g. hold to talk), {@code pick <file>} (the person picks that file in the system picker the app opened; it goes
 * through the MediaStore stand-in); the microphone, codecs and MediaStore are the tests' stand-ins,
 * {@code push <Umeng message JSON>} / {@code pushclick <JSON>} (a push arrives / its notification is tapped; the string "@call" in it stands for the JSON of the call the
 * last server command replied with), {@code kill} (Android ends the app's process; the next push or notification tap starts it
 * again), {@code open} (the person taps the newest notification shown: its content intent; with none and no screen, the
 * app's icon), {@code drag <id-name|text> up|down} (a finger drags the view), {@code share text <text>} / {@code share
 * files <file>...} (another app shares into this one), {@code frame <picture>} (the QR scanner's camera sees the
 * picture), {@code quit}, and
 * {@code server <console command>}: another user acting through the server stand-in's console.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@org.robolectric.annotation.Config(shadows = {MicrophoneStandIn.class, TranscoderStandIn.class},
        instrumentedPackages = "androidx.media3.transformer")
public final class StartDriver {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Set<ActivityController<? extends Activity>> forResults = new HashSet<>();
    private Application app;
    /** find() looks for the view taking long presses (press) rather than taps. */
    private boolean longPress;
    /** The call of the last server reply that held one (a push message's "@call" stands for its JSON text). */
    private JSONObject lastCall;
    /** A notification is being tapped (pushclick): the app may start a screen from the background. */
    private boolean tapped;
    /** The device's screen, drawn as time passes (view animations run as frames are drawn). */
    private Bitmap frame;
    /** The app's process was ended (kill) and not started again since. */
    private boolean processEnded;

    @Test
    public void run() throws Exception {
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the device's clock shows the real time
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        MediaStoreStandIn.install();
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);
        AppFlow.deviceCamera();
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launch);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        show();
        for (String line; (line = in.readLine()) != null; ) {
            String[] cmd = line.trim().split("\\s+", 3);
            if (cmd[0].isEmpty()) continue;
            if (cmd[0].equals("quit")) break;
            catchUp(); // the time the input paused passed on the device too, before this command acts
            if (stack.isEmpty() && !cmd[0].matches("server|push|pushclick|open|share|wait")) {
                System.out.println("no screen: the app runs in the background");
                continue;
            }
            if (processEnded && cmd[0].matches("push|pushclick|open|share")) {
                processEnded = false;
                app.onCreate(); // a push, a notification or icon tap, a share starts the process again
            }
            if (cmd[0].equals("tap") && cmd.length > 1) {
                View v = find(cmd.length > 2 ? cmd[1] + " " + cmd[2] : cmd[1]);
                if (v == null) System.out.println("no such view: " + cmd[1]);
                else if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                } else v.performClick();
            } else if (cmd[0].equals("press") && cmd.length > 1) {
                longPress = true;
                View v = find(cmd.length > 2 ? cmd[1] + " " + cmd[2] : cmd[1]);
                longPress = false;
                if (v == null) System.out.println("no such view: " + cmd[1]); else v.performLongClick();
            } else if (cmd[0].equals("type") && cmd.length > 2) {
                View v = find(cmd[1]);
                if (v instanceof EditText) ((EditText) v).setText(cmd[2]); else System.out.println("no field: " + cmd[1]);
            } else if (cmd[0].equals("back")) {
                Dialog d = dialog();
                android.widget.PopupWindow p = shadowOf(app).getLatestPopupWindow();
                if (p != null && p.isShowing()) p.dismiss();
                else if (d != null) d.onBackPressed(); else top().onBackPressed();
            } else if (cmd[0].equals("server") && cmd.length > 1) {
                String reply = TestServer.exec(line.trim().substring(7));
                if (reply.startsWith("{\"call\":")) lastCall = new JSONObject(reply).getJSONObject("call");
                System.out.println(reply);
            } else if ((cmd[0].equals("push") || cmd[0].equals("pushclick")) && cmd.length > 1) {
                push(cmd[0].equals("push"), line.trim().substring(cmd[0].length()).trim());
            } else if (cmd[0].equals("hold") && cmd.length > 2) {
                String target = line.trim().substring(4, line.trim().lastIndexOf(' ')).trim();
                touch(target, Long.parseLong(line.trim().substring(line.trim().lastIndexOf(' ') + 1)), 0);
            } else if (cmd[0].equals("drag") && cmd.length > 2) {
                touch(cmd[1], 600, cmd[2].equals("up") ? -300 : 300);
            } else if (cmd[0].equals("share") && cmd.length > 2) {
                share(cmd[1].equals("files"), cmd[2]);
            } else if (cmd[0].equals("frame") && cmd.length > 1) {
                frame(line.trim().substring(5).trim());
            } else if (cmd[0].equals("pick") && cmd.length > 1) {
                pick(new java.io.File(line.trim().substring(4).trim()));
            } else if (cmd[0].equals("kill")) {
                while (!stack.isEmpty()) down(stack.pop(), true);
                AppFlow.killProcess();
                processEnded = true;
            } else if (cmd[0].equals("open")) {
                Notification[] shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getAllNotifications().toArray(new Notification[0]);
                if (shown.length > 0 && shown[shown.length - 1].contentIntent != null) {
                    start(shadowOf(shown[shown.length - 1].contentIntent).getSavedIntent());
                } else if (stack.isEmpty()) { // the app's icon: its launcher activity
                    start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
                } else System.out.println("no notification to open");
            } else if (cmd[0].equals("allow")) {
                allow();
            } else if (cmd[0].equals("wait")) {
                settle(cmd.length > 1 ? Long.parseLong(cmd[1]) : 1000);
            } else {
                System.out.println("commands: tap <id|text> | press <id|text> | type <id|hint> <text> | back | wait <ms> | hold <id|text|x,y> <ms> | drag <id|text> up|down | pick <file> | share text <text> | share files <file>... | frame <picture> | allow | push <json> | pushclick <json> | kill | open | server <console command> | quit");
            }
            show();
        }
        while (!stack.isEmpty()) down(stack.pop(), true);
    }

    /**
     * Shows the activity an intent names as Android keeps the task: NEW_TASK with CLEAR_TASK ends every screen; CLEAR_TOP,
     * or a singleTask activity, ends the screens above a running one, which hears the intent (onNewIntent) when single-top
     * (SINGLE_TOP or its launch mode) and is made anew otherwise; REORDER_TO_FRONT brings a running one up; a single-top
     * activity on top hears the intent; else a new one goes on top. An activity finishing in onCreate is not started.
     */
    private void start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        int flags = intent.getFlags(), mode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || mode == ActivityInfo.LAUNCH_SINGLE_TASK;
        boolean singleTop = mode != ActivityInfo.LAUNCH_MULTIPLE || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        ActivityController<? extends Activity> running = stack.stream().filter(c -> c.get().getClass() == cls).findFirst().orElse(null);
        boolean clearTask = (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        if (clearTask) stack.forEach(c -> c.get().finish());
        else if (clearTop && running != null) {
            for (ActivityController<? extends Activity> c : stack) {
                if (c != running || !singleTop) c.get().finish();
                if (c == running) break;
            }
        }
        boolean reuse = running != null && !running.get().isFinishing()
                && (clearTop || (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0 || singleTop && running == stack.peek());
        ActivityController<? extends Activity> next = reuse ? running : Robolectric.buildActivity(cls, intent);
        for (ActivityController<? extends Activity> c : stack) if (c != next) down(c, c.get().isFinishing());
        stack.removeIf(c -> c == next || c.get().isFinishing());
        stack.push(next);
        if (reuse && ((LifecycleOwner) next.get()).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            next.pause().newIntent(intent).resume();
        } else if (reuse) {
            next.restart().newIntent(intent).resume();
        } else if (!next.create().get().isFinishing()) {
            next.start().postCreate(null).resume().visible().topActivityResumed(true);
        }
    }

    /** Takes a screen down as Android does when another covers it (paused, stopped) or it ends (then destroyed). */
    private static void down(ActivityController<? extends Activity> c, boolean end) {
        Lifecycle.State state = ((LifecycleOwner) c.get()).getLifecycle().getCurrentState();
        if (state.isAtLeast(Lifecycle.State.RESUMED)) c.pause();
        if (state.isAtLeast(Lifecycle.State.STARTED)) c.stop();
        if (end && state != Lifecycle.State.DESTROYED) c.destroy();
    }

    /** The person allows the top screen's last permission request: granted, and the screen hears the result. */
    private void allow() {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        if (request == null) {
            System.out.println("no permission request");
            return;
        }
        shadowOf(app).grantPermissions(request.requestedPermissions);
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
    }

    /**
     * A push message (Umeng message JSON) arrives through the Umeng stand-in, or the person taps its notification;
     * prints the badge, the bound aliases and the notifications the app shows then.
     */
    private void push(boolean arrive, String json) throws Exception {
        if (lastCall != null) json = json.replace("\"@call\"", JSONObject.quote(lastCall.toString()));
        UMessage message = new UMessage(new JSONObject(json));
        if (arrive) {
            System.out.println(PushAgent.deliver(app, message) ? "push delivered" : "push not delivered (push not started)");
        } else {
            PushAgent.click(app, message);
        }
        tapped = !arrive;
        settle(300);
        tapped = false;
        System.out.println("badge " + PushAgent.getInstance(app).badge + ", aliases " + PushAgent.getInstance(app).aliases);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            System.out.println("notification [" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + (n.fullScreenIntent != null ? " (full screen)" : ""));
        }
    }

    private Activity top() {
        return stack.peek().get();
    }

    /** The looper clock follows the real one, so delayed work (timers, tickers) runs when due. */
    private static void catchUp() {
        ShadowLooper.idleMainLooper(Math.max(0, System.currentTimeMillis() - android.os.SystemClock.uptimeMillis()), TimeUnit.MILLISECONDS);
    }

    /** Lets the app's main thread and its background work run, then follows activity starts and finishes. */
    private void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            catchUp();
            if (frame == null) frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            if (!stack.isEmpty()) draw(root(), frame);
            Intent next = stack.isEmpty() ? null : shadowOf(top()).getNextStartedActivity();
            if (next == null) next = shadowOf(app).getNextStartedActivity();
            if (next != null && stack.isEmpty() && !tapped) { // Android 10+: no start from the background, only a tap's
                System.out.println("(Android blocks a screen started from the background: " + next.getComponent() + ")");
                next = null;
            }
            ShadowActivity.IntentForResult forResult = next == null || stack.isEmpty() ? null : shadowOf(top()).getNextStartedActivityForResult();
            if (next != null && next.getComponent() == null) {
                next.setComponent(next.resolveActivity(app.getPackageManager()));
            }
            if (next != null && (next.getComponent() == null || !app.getPackageName().equals(next.getComponent().getPackageName()))) {
                System.out.println("(system screen not shown: " + next.getAction() + ")");
                systemScreen = forResult;
            } else if (next != null) {
                start(next);
                if (forResult != null && forResult.intent.filterEquals(next)) forResults.add(stack.peek());
                end = System.currentTimeMillis() + ms;
            }
            for (ActivityController<? extends Activity> done : new ArrayList<>(stack)) {
                if (!done.get().isFinishing()) continue;
                boolean wasTop = done == stack.peek();
                stack.remove(done);
                down(done, true);
                if (stack.isEmpty()) System.out.println("(the app's last screen finished: the app ended)");
                if (!wasTop || stack.isEmpty()) continue;
                stack.peek().restart();
                // a screen started for a result hands it back to the one below, as Android does before onResume
                if (forResults.remove(done)) {
                    shadowOf(top()).receiveResult(done.get().getIntent(), shadowOf(done.get()).getResultCode(),
                            shadowOf(done.get()).getResultIntent());
                }
                stack.peek().resume();
            }
        } while (System.currentTimeMillis() < end);
    }

    private View root() {
        android.widget.PopupWindow p = shadowOf(app).getLatestPopupWindow();
        if (p != null && p.isShowing()) return p.getContentView().getRootView();
        Dialog d = dialog();
        if (d != null) return d.getWindow().getDecorView();
        return top().getWindow().getDecorView();
    }

    /** The latest dialog if it shows over the top screen (one of a screen below is hidden under the top one). */
    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        Context c = d == null ? null : d.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return d != null && d.isShowing() && c == top() ? d : null;
    }

    /** A visible view whose id name, text or (a field's) hint is {@code key}. */
    private View find(String key) {
        return find(root(), key);
    }

    private View find(View v, String key) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (key.equals(idName(v)) || (v instanceof TextView && key.contentEquals(((TextView) v).getText()))
                || key.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())
                || (v instanceof EditText && key.contentEquals(String.valueOf(((EditText) v).getHint())))) {
            View c = v;
            while (c != null && !(longPress ? c.isLongClickable() : c.isClickable()) && c.getParent() instanceof View) {
                if (c.getParent() instanceof AdapterView) return c; // a list item (a dialog's items): tapped as one
                c = (View) c.getParent();
            }
            return c != null && (longPress ? c.isLongClickable() : c.isClickable()) ? c : v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), key);
                if (f != null) return f;
            }
        }
        return null;
    }

    private String idName(View v) {
        if (v.getId() == View.NO_ID) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The system screen (a picker) last opened for a result, which 'pick' answers. */
    private ShadowActivity.IntentForResult systemScreen;
    /** The last toast shown, printed once. */
    private android.widget.Toast shownToast;

    /** Prints the visible views (id name, class, text) of the top window and writes it as target/screen.png. */
    private void show() throws Exception {
        settle(300);
        if (stack.isEmpty()) {
            System.out.println("=== no screen: the app runs in the background ===");
            return;
        }
        View root = root();
        System.out.println("=== " + top().getClass().getSimpleName()
                + (root != top().getWindow().getDecorView() ? " (dialog or popup)" : "") + " ===");
        print(root, 0);
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast != null && toast != shownToast) System.out.println("(toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + ")");
        shownToast = toast;
        // The window as the app laid it out: printing lays nothing out again.
        int w = root.getWidth(), h = root.getHeight();
        if (w == 0 || h == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        draw(root, bitmap);
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screen written to target/screen.png)");
    }

    /** Draws the shown window as a frame of the device's screen: view animations move on with the clock and end there. */
    private void draw(View root, Bitmap into) {
        Object attached = org.robolectric.util.ReflectionHelpers.getField(root, "mAttachInfo");
        if (attached != null) org.robolectric.util.ReflectionHelpers.setField(attached, "mDrawingTime", android.os.SystemClock.uptimeMillis());
        root.draw(new Canvas(into));
    }

    private void print(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = idName(v);
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        if (id != null || (text != null && text.length() > 0) || v.getContentDescription() != null) {
            StringBuilder b = new StringBuilder("  ".repeat(depth)).append(v.getClass().getSimpleName());
            if (id != null) b.append(" #").append(id);
            if (text != null && text.length() > 0) b.append(" \"").append(text).append('"');
            if (v.getContentDescription() != null) b.append(" desc=\"").append(v.getContentDescription()).append('"');
            if (v instanceof EditText && ((EditText) v).getHint() != null) b.append(" hint=\"").append(((EditText) v).getHint()).append('"');
            System.out.println(b);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), depth + 1);
        }
    }

    /**
     * Holds a finger on a view (or at x,y of the screen as target/screen.png shows it) for ms, moving it dy pixels on the
     * way (in ten steps), then lifts it: hold to talk, long presses (a short hold is a tap); a drag scrolls a list or
     * pulls it to refresh.
     */
    private void touch(String key, long ms, float dy) throws Exception {
        View v = key.matches("\\d+,\\d+") ? root() : match(root(), key);
        if (v == null) {
            System.out.println("no such view: " + key);
            return;
        }
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        if (v == root()) {
            x = Float.parseFloat(key.split(",")[0]);
            y = Float.parseFloat(key.split(",")[1]);
        }
        long down = android.os.SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1, steps = dy == 0 ? 1 : 10; i <= steps; i++) {
            settle(ms / steps);
            if (dy != 0) v.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(down,
                    android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_MOVE, x, y + dy * i / steps, 0));
        }
        long up = android.os.SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(down, up, android.view.MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** The first visible view whose id name or text is key (not its clickable parent). */
    private View match(View v, String key) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (key.equals(idName(v)) || (v instanceof TextView && key.contentEquals(((TextView) v).getText()))
                || (v.getContentDescription() != null && key.contentEquals(v.getContentDescription()))) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = match(((ViewGroup) v).getChildAt(i), key);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * The person picks a file in the system picker the top screen opened: the file goes into the media store stand-in
     * (its type from its name) and the screen hears the picked Uri.
     */
    private void pick(java.io.File file) throws Exception {
        ShadowActivity.IntentForResult request = systemScreen;
        systemScreen = null;
        if (request == null) {
            System.out.println("no picker open");
            return;
        }
        android.net.Uri uri = stored(file);
        Intent data = new Intent().setData(uri);
        data.setClipData(android.content.ClipData.newRawUri(file.getName(), uri));
        shadowOf(top()).receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    /** Puts a file in the media store stand-in (its type from its name), as a phone's gallery holds it; gives its Uri. */
    private android.net.Uri stored(java.io.File file) throws Exception {
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("_display_name", file.getName());
        row.put("mime_type", java.net.URLConnection.guessContentTypeFromName(file.getName()));
        android.net.Uri uri = app.getContentResolver().insert(android.provider.MediaStore.Files.getContentUri("external"), row);
        try (java.io.OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            java.nio.file.Files.copy(file.toPath(), out);
        }
        return uri;
    }

    /**
     * Another app shares into this one: ACTION_SEND with a text, or ACTION_SEND_MULTIPLE with files (each handed as
     * its media store Uri), started as Android resolves it (ShareActivity).
     */
    private void share(boolean files, String what) throws Exception {
        Intent send = new Intent(files ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND).setType(files ? "*/*" : "text/plain");
        ArrayList<android.net.Uri> uris = new ArrayList<>();
        for (String name : files ? what.split("\\s+") : new String[0]) uris.add(stored(new java.io.File(name)));
        if (files) send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris); else send.putExtra(Intent.EXTRA_TEXT, what);
        start(send.setComponent(send.resolveActivity(app.getPackageManager())));
    }

    /** The camera sees a picture: it goes as a camera frame to the analyzer the QR scanner on top set up. */
    private void frame(String picture) {
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) top()).getSupportFragmentManager().getFragments()) {
            if (f instanceof QrScanFragment && ((QrScanFragment) f).analyzer != null) {
                ((QrScanFragment) f).analyzer.analyze(QrCameraTest.frame(BitmapFactory.decodeFile(picture)));
                return;
            }
        }
        System.out.println("no camera analyzer: open the QR scanner first");
    }
}

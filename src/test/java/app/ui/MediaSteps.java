package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melnobex.host.AppFlow;
import com.melnobex.host.TestServer;
import com.melnobex.sdk.ui.PopoNavigationActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat steps the media job tests share: two friends, a picture file, the chat opened as the app opens it. */
public final class MediaSteps {
    private MediaSteps() {
    }

    /** A peer and the app's user, friends on the server: {peer, me}. */
    public static String[] friends() throws Exception {
        String peer = AppFlow.registerOnServer("peer", "secret123");
        String me = AppFlow.registerOnServer("me", "secret123");
        TestServer.exec("friend " + peer + " " + me + " hi");
        TestServer.exec("accept " + me);
        return new String[] {peer, me};
    }

    /** A PNG of the given size in the app's cache dir. */
    public static File png(String name, int width, int height) throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return image;
    }

    public static String userId(String name) throws Exception {
        for (String line : TestServer.exec("users").split("\n")) {
            String[] w = line.split(" ");
            if (w.length > 1 && w[1].equals(name)) return w[0];
        }
        throw new AssertionError("no user " + name);
    }

    /** The server's id of the direct chat with a user. */
    public static String directId(String peer) throws Exception {
        return "friend_" + Base64.getUrlEncoder().withoutPadding().encodeToString(userId(peer).getBytes(StandardCharsets.UTF_8));
    }

    /** Opens the chat with a friend the way the app does (PopoNavigationActivity's conversation destination). */
    public static ConversationFragment openChat(String peer) throws Exception {
        ActivityController<PopoNavigationActivity> nav = Robolectric.buildActivity(PopoNavigationActivity.class,
                PopoNavigationActivity.conversationIntent(RuntimeEnvironment.getApplication(), directId(peer), null)).setup();
        ConversationFragment[] chat = new ConversationFragment[1];
        AppFlow.settle(10000, () -> {
            for (Fragment f : nav.get().getSupportFragmentManager().getFragments()) {
                if (f instanceof ConversationFragment) chat[0] = (ConversationFragment) f;
            }
            return chat[0] != null && chat[0].session != null && chat[0].canSend;
        });
        if (chat[0] == null) throw new AssertionError("chat did not open");
        return chat[0];
    }

    /** The first view under v, not gone, that matches. */
    public static View find(View v, Predicate<View> match) {
        if (v == null || v.getVisibility() == View.GONE) return null;
        if (match.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), match);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Taps the shown view with this text (or its nearest clickable parent), as a person would. */
    public static void tap(View root, String text) {
        View[] found = new View[1];
        AppFlow.settle(5000, () -> (found[0] = find(root, c -> c instanceof android.widget.TextView
                && text.contentEquals(((android.widget.TextView) c).getText()))) != null);
        View v = found[0];
        if (v == null) throw new AssertionError("no view with text " + text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    /** Taps the view with this text in the newest shown dialog that has one (a bottom sheet). */
    public static void tapInDialog(String text) {
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            android.app.Dialog d = shown.get(i);
            if (d.isShowing() && find(d.getWindow().getDecorView(), c -> c instanceof android.widget.TextView
                    && text.contentEquals(((android.widget.TextView) c).getText())) != null) {
                tap(d.getWindow().getDecorView(), text);
                return;
            }
        }
        throw new AssertionError("no dialog with " + text);
    }

    /** Answers the last activity an activity started for a result (a system picker) with one picked Uri. */
    public static void pick(Activity activity, android.net.Uri picked) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent data = new Intent().setData(picked);
        data.setClipData(android.content.ClipData.newRawUri("", picked));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
    }

    /** The server's messages of a chat as one of its users sees them (JSON text). */
    public static String history(String viewer, String peer) {
        try {
            return TestServer.exec("api " + viewer + " GET /app/sdk/messages?conversation_id=" + directId(peer));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** How many messages of a type the chat holds on the server, as one of its users sees it. */
    public static int count(String viewer, String peer, String type) {
        String history = history(viewer, peer);
        try {
            org.json.JSONArray messages = new org.json.JSONObject(history).getJSONArray("messages");
            int n = 0;
            for (int i = 0; i < messages.length(); i++) if (type.equals(messages.getJSONObject(i).optString("type"))) n++;
            return n;
        } catch (org.json.JSONException e) {
            throw new AssertionError(history, e);
        }
    }
}

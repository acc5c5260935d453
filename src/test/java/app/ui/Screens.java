package app.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melnobex.host.AppFlow;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app's screens as a person would, like the start driver: the activities it starts are shown on top,
 * finished ones are dropped, and views are found by id name or text in the top window (a showing dialog first).
 */
final class Screens {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Application app = RuntimeEnvironment.getApplication();

    Screens(ActivityController<? extends Activity> first) {
        stack.push(first);
    }

    Activity top() {
        return stack.peek().get();
    }

    /** Runs the app until the condition holds (or the time is up), following activity starts and finishes. */
    boolean await(long maxMs, BooleanSupplier done) {
        return AppFlow.settle(maxMs, () -> {
            follow();
            return done.getAsBoolean();
        });
    }

    /** Waits until a visible view with this id name or text shows. */
    boolean awaitShown(long maxMs, String key) {
        return await(maxMs, () -> find(key) != null);
    }

    private void follow() {
        Intent next = shadowOf(top()).getNextStartedActivity();
        if (next == null) next = shadowOf(app).getNextStartedActivity();
        if (next != null && next.getComponent() == null) next.setComponent(next.resolveActivity(app.getPackageManager()));
        if (next != null && next.getComponent() != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                stack.peek().pause().stop();
                stack.push(Robolectric.buildActivity(cls, next).setup());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        while (stack.size() > 1 && top().isFinishing()) {
            stack.pop().pause().stop().destroy();
            stack.peek().restart().resume();
        }
    }

    private View root() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) return d.getWindow().getDecorView();
        return top().getWindow().getDecorView();
    }

    /** A visible view whose id name or text is key (its clickable ancestor when it is not clickable itself). */
    View find(String key) {
        return find(root(), key);
    }

    private View find(View v, String key) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (key.equals(idName(v)) || (v instanceof TextView && key.contentEquals(((TextView) v).getText()))) {
            View c = v;
            while (c != null && !c.isClickable() && c.getParent() instanceof View) c = (View) c.getParent();
            return c != null && c.isClickable() ? c : v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), key);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The text of the visible view with this id name. */
    String text(String id) {
        View v = find(id);
        assertNotNull("shown: " + id, v);
        return ((TextView) v).getText().toString();
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Taps the view with this id name or text, waiting up to 5 s for it to show. */
    void tap(String key) {
        awaitShown(5000, key);
        View v = find(key);
        assertNotNull("shown: " + key, v);
        v.performClick();
        await(200, () -> false);
    }

    void type(String id, String text) {
        awaitShown(5000, id);
        ((EditText) find(id)).setText(text);
    }

    void back() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) d.onBackPressed(); else top().onBackPressed();
        await(200, () -> false);
    }
}

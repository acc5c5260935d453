package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melnobex.host.AppFlow;
import com.melnobex.host.MainActivity;
import com.melnobex.host.TestServer;

import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Steps the conversation list and chat tests share: friends on the server, the list tab, views found by their text. */
final class ChatSteps {
    private ChatSteps() {
    }

    /** Registers two users on the server stand-in and makes them friends; returns {first, second}. */
    static String[] friends(String first, String second) throws Exception {
        String a = AppFlow.registerOnServer(first, "secret123");
        String b = AppFlow.registerOnServer(second, "secret123");
        befriend(a, b);
        return new String[] {a, b};
    }

    /** Makes two registered users friends through the server console (request, then accept). */
    static void befriend(String a, String b) throws Exception {
        TestServer.exec("friend " + a + " " + b + " hi");
        TestServer.exec("accept " + b);
    }

    /** The conversation list tab of a logged-in main screen, once it shows at least {@code rows} conversations. */
    static ConversationListFragment list(ActivityController<MainActivity> main, int rows) {
        Fragment[] found = new Fragment[1];
        AppFlow.settle(8000, () -> (found[0] = main.get().getSupportFragmentManager().findFragmentById(2131361991))
                instanceof ConversationListFragment && ((ConversationListFragment) found[0]).adapter != null
                && ((ConversationListFragment) found[0]).adapter.getCurrentList().size() >= rows);
        return (ConversationListFragment) found[0];
    }

    /** The visible view showing exactly this text, or null. */
    static TextView text(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The nearest ancestor of the view showing this text that takes clicks (long clicks when {@code longClick}). */
    static View target(View root, String text, boolean longClick) {
        View v = text(root, text);
        while (v != null && !(longClick ? v.isLongClickable() : v.isClickable()) && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Every text shown under a view, in order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}

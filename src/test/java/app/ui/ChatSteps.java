package app.ui;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melnobex.host.AppFlow;
import com.melnobex.host.MainActivity;
import com.melnobex.host.R;
import com.melnobex.host.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the conversation list and chat tests share: friends on the server, the list tab, the chat opened from it,
 * sending and the message menu, views found by their text, and the messages as the server keeps them.
 */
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

    /** Logs in and opens the conversation shown as {@code rowName} in the list; returns the chat once it can send. */
    static ConversationFragment open(String user, String rowName) throws Exception {
        return shown(open(AppFlow.logIn(user, "secret123"), rowName));
    }

    /** Taps the conversation's row in the list of a logged-in main screen; returns the chat page it starts. */
    static ActivityController<? extends Activity> open(ActivityController<MainActivity> main, String rowName)
            throws Exception {
        ConversationListFragment list = list(main, 1);
        assertTrue(AppFlow.settle(5000, () -> target(list.recyclerView, rowName, false) != null));
        target(list.recyclerView, rowName, false).performClick();
        return AppFlow.follow(main.get());
    }

    /** The chat screen of a chat page, once it is presented and can send. */
    static ConversationFragment shown(ActivityController<? extends Activity> nav) {
        Fragment[] chat = new Fragment[1];
        boolean ok = AppFlow.settle(15000, () -> (chat[0] = ((FragmentActivity) nav.get())
                .getSupportFragmentManager().findFragmentById(R.id.popo_navigation_root)) instanceof ConversationFragment
                && ((ConversationFragment) chat[0]).entryPresented && ((ConversationFragment) chat[0]).canSend);
        ConversationFragment c = chat[0] instanceof ConversationFragment ? (ConversationFragment) chat[0] : null;
        assertTrue(c == null ? "no chat: " + chat[0] : "presented " + c.entryPresented + " canSend " + c.canSend
                + " state " + (c.state == null ? null : c.state.active + "/" + c.state.attached + "/" + c.state.snapshot
                + "/" + c.state.error + "/" + c.state.pinned) + " session " + c.session, ok);
        return c;
    }

    /** Whether the chat shows a row with exactly this text. */
    static boolean showing(ConversationFragment chat, String text) {
        return text(chat.messageList, text) != null;
    }

    /** Types the text into the chat's input and taps send. */
    static void send(ConversationFragment chat, String text) {
        chat.inputField.setText(text);
        chat.sendButton.performClick();
    }

    /** Long-presses a message and picks an entry of its menu (复制, 引用, 转发, 撤回, 删除, 重发). */
    static void menu(ConversationFragment chat, String message, String entry) {
        View bubble = target(chat.messageList, message, true);
        assertNotNull("bubble " + message, bubble);
        bubble.performLongClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View item = target(popup.getContentView(), entry, false);
        assertNotNull(entry + " in " + texts(popup.getContentView()), item);
        item.performClick();
    }

    /** A finger drag over a view: down, moves by dy in steps, up (positive dy pulls the content down). */
    static void drag(View v, int dy) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 4f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** Drags an open chat's list up until all count messages are loaded (each drag waits for its older page). */
    static void dragToOldest(ConversationFragment chat, int count) {
        for (int i = 0; i < 6 && chat.state.getItems().size() < count; i++) {
            drag(chat.messageList, 1500);
            AppFlow.settle(8000, () -> chat.state.getItems().size() == count);
        }
    }

    /** The messages of a conversation as the server gives them to a user. */
    static JSONArray serverMessages(String user, String conversationId) throws Exception {
        String reply = TestServer.exec("api " + user + " GET /app/sdk/messages?conversation_id=" + conversationId);
        if (!reply.startsWith("{")) throw new AssertionError(reply);
        return new JSONObject(reply).getJSONArray("messages");
    }

    /** The message with this text as the server gives it to a user, or null. */
    static JSONObject serverMessage(String user, String conversationId, String text) throws Exception {
        JSONArray items = serverMessages(user, conversationId);
        for (int i = 0; i < items.length(); i++) {
            if (text.equals(items.getJSONObject(i).optString("text"))) return items.getJSONObject(i);
        }
        return null;
    }

    /** The profile of a user as another sees it (users/lookup): user, conversation_id, relation. */
    static JSONObject lookup(String viewer, String username) throws Exception {
        return new JSONObject(TestServer.exec("api " + viewer + " GET /app/sdk/users/lookup?username=" + username));
    }

    /** The realtime events (name and data) the server sends to a user from now on: what its other devices see. */
    @SuppressWarnings("unchecked")
    static List<String> events(String username) throws Exception {
        String userId = lookup(username, username).getJSONObject("user").getString("user_id");
        Object server = TestServer.start();
        Object realtime = server.getClass().getField("realtime").get(server);
        List<String> events = new java.util.concurrent.CopyOnWriteArrayList<>();
        ((List<java.util.function.BiConsumer<String, String>>) realtime.getClass().getField("watchers").get(realtime))
                .add((user, frame) -> {
                    if (user.equals(userId)) events.add(frame);
                });
        return events;
    }

    /** The direct conversation id as {@code viewer} sees it. */
    static String conversationOf(String viewer, String peer) throws Exception {
        return lookup(viewer, peer).getString("conversation_id");
    }
}

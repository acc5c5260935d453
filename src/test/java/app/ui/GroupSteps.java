package app.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melnobex.host.AppFlow;
import com.melnobex.host.MainActivity;
import com.melnobex.host.TestServer;
import com.melnobex.sdk.ui.PopoNavigationActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Steps the group job tests share: an owner with two friends on the server stand-in, a group of the three made
 * through the console, the owner logged in through the app, and the group's chat opened as from the conversation list.
 */
final class GroupSteps {
    static final String PASSWORD = "secret123";
    String owner;
    String ann;
    String cat;
    String groupId;
    ActivityController<MainActivity> main;
    ActivityController<PopoNavigationActivity> chat;

    /** Registers the three users and makes the owner friends with the other two (requests accepted). */
    GroupSteps friends() throws Exception {
        owner = AppFlow.registerOnServer("gown", PASSWORD);
        ann = AppFlow.registerOnServer("gann", PASSWORD);
        cat = AppFlow.registerOnServer("gcat", PASSWORD);
        TestServer.exec("friend " + ann + " " + owner);
        TestServer.exec("accept " + owner);
        TestServer.exec("friend " + cat + " " + owner);
        TestServer.exec("accept " + owner);
        return this;
    }

    /** The owner creates a group with both friends through the server (as from another device). */
    GroupSteps group() throws Exception {
        String reply = TestServer.exec("group " + owner + " " + ann + "," + cat);
        groupId = new JSONObject(reply).getJSONObject("group").getString("group_id");
        return this;
    }

    /** Ann creates a group with the owner (here only a member) and cat. */
    GroupSteps groupByAnn() throws Exception {
        TestServer.exec("friend " + ann + " " + cat);
        TestServer.exec("accept " + cat);
        String reply = TestServer.exec("group " + ann + " " + owner + "," + cat);
        groupId = new JSONObject(reply).getJSONObject("group").getString("group_id");
        return this;
    }

    /** n more friends of the owner, who join the group (the owner adds them through the server). */
    java.util.List<String> moreMembers(int n) throws Exception {
        java.util.List<String> names = new java.util.ArrayList<>();
        org.json.JSONArray ids = new org.json.JSONArray();
        for (int i = 0; i < n; i++) {
            String name = AppFlow.registerOnServer("gm" + i + "x", PASSWORD);
            TestServer.exec("friend " + name + " " + owner);
            TestServer.exec("accept " + owner);
            names.add(name);
            ids.put(userId(name));
        }
        TestServer.exec("api " + owner + " POST /app/sdk/groups/members/add "
                + new JSONObject().put("group_id", groupId).put("member_ids", ids));
        return names;
    }

    /** A user's id, as the server's user list shows it. */
    static String userId(String name) throws Exception {
        for (String line : TestServer.exec("users").split("\n")) {
            String[] w = line.split(" ");
            if (w.length > 1 && w[1].equals(name)) return w[0];
        }
        throw new AssertionError("no user " + name);
    }

    /** Logs the owner in through the login screen. */
    GroupSteps logIn() throws Exception {
        main = AppFlow.logIn(owner, PASSWORD);
        return this;
    }

    /** Opens the group's chat as the conversation list does. */
    GroupSteps openChat() {
        chat = Robolectric.buildActivity(PopoNavigationActivity.class,
                PopoNavigationActivity.conversationIntent(RuntimeEnvironment.getApplication(), "group_" + groupId, null))
                .setup();
        AppFlow.settle(5000, () -> title() != null && title().contains("(3)"));
        return this;
    }

    /** Taps the chat's title: the group info page opens; waits until it has loaded. */
    GroupInfoFragment openInfo() {
        click(chat.get(), "headerTitleText");
        GroupInfoFragment[] info = new GroupInfoFragment[1];
        if (!AppFlow.settle(8000, () -> (info[0] = top(chat.get(), GroupInfoFragment.class)) != null
                && info[0].currentGroupInfo() != null)) {
            throw new AssertionError("group info did not load: " + text(chat.get(), "group_info_message"));
        }
        return info[0];
    }

    /** The group as another member sees it on the server (GET /app/sdk/groups/detail as that user). */
    JSONObject detailAs(String user) throws Exception {
        return new JSONObject(TestServer.exec("api " + user + " GET /app/sdk/groups/detail?group_id=" + groupId));
    }

    /**
     * Types into the page's text field and taps the header's action (save, done, create). The editor enables its field
     * once the server's text is in (text typed before would be replaced by it, and save stays off), so that is waited for.
     */
    void typeAndSave(String idName, String text) {
        TextView[] field = new TextView[1];
        if (!AppFlow.settle(8000, () -> (field[0] = (TextView) last(chat.get().getWindow().getDecorView(), id(idName))) != null
                && field[0].isEnabled())) {
            throw new AssertionError("the editor did not load: " + idName);
        }
        field[0].setText(text);
        click(chat.get(), "headerActionText");
    }

    /** Lets the app work until the condition on the server holds. */
    static boolean until(long ms, java.util.concurrent.Callable<Boolean> check) {
        return AppFlow.settle(ms, () -> {
            try {
                return check.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    String title() {
        TextView title = chat.get().findViewById(id("headerTitleText"));
        return title == null ? null : String.valueOf(title.getText());
    }

    static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id",
                RuntimeEnvironment.getApplication().getPackageName());
    }

    /** The visible fragment of the given class, the last one added to the activity. */
    static <T extends Fragment> T top(FragmentActivity activity, Class<T> type) {
        T found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded() && f.getView() != null) found = type.cast(f);
        }
        return found;
    }

    /** Clicks the last visible view with that id name (the page on top). */
    static void click(Activity activity, String idName) {
        View view = last(activity.getWindow().getDecorView(), id(idName));
        if (view == null) throw new AssertionError("no view " + idName);
        view.performClick();
        AppFlow.settle(50);
    }

    /** Taps the last visible view showing that text (or its clickable parent), as a finger would. */
    static void tapText(Activity activity, String text) {
        View view = withText(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no view shows " + text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        AppFlow.settle(50);
    }

    static View withText(View root, String text) {
        View found = root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText()) ? root : null;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View child = withText(((ViewGroup) root).getChildAt(i), text);
                if (child != null) found = child;
            }
        }
        return found;
    }

    /** Presses the open dialog's button (DialogInterface.BUTTON_POSITIVE / NEGATIVE). */
    static void answerDialog(int which) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) throw new AssertionError("no dialog open");
        if (dialog instanceof android.app.AlertDialog) ((android.app.AlertDialog) dialog).getButton(which).performClick();
        else ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        AppFlow.settle(50);
    }

    static String text(Activity activity, String idName) {
        View view = last(activity.getWindow().getDecorView(), id(idName));
        return view instanceof TextView ? String.valueOf(((TextView) view).getText()) : null;
    }

    static View last(View root, int id) {
        View found = root.getId() == id && root.isShown() ? root : null;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = last(group.getChildAt(i), id);
                if (child != null) found = child;
            }
        }
        return found;
    }
}

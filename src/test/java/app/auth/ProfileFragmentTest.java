/*
 * Exercises the profile tab of MainActivity against the local test server: logging out, showing
 * and refreshing the user, and editing rows through TextEditActivity. Each test registers its own
 * user, logs in through AppFlow and opens the tab with AppFlow.openProfileTab. Loads and saves
 * finish asynchronously, so every wait goes through AppFlow.settle. The server is started before
 * each test and the app's static state is dropped after it, so no test sees another's login.
 */
package app.auth;

import android.app.Activity;

import android.widget.TextView;

import com.melnobex.host.AppFlow;
import com.melnobex.host.TextEditActivity;
import com.melnobex.host.LoginActivity;
import com.melnobex.host.MainActivity;
import com.melnobex.host.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The profile tab: the user it shows, its rows, and logging out. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    @Before
    public void server() throws Exception {
        TestServer.start();
    }

    /** Each test starts as a fresh process would: the app's statics (IM client, login manager) go. */
    @After
    public void endProcess() {
        AppFlow.killProcess();
    }

    @Test
    public void loggingOutReturnsToTheLoginScreen() throws Exception {
        String name = AppFlow.registerOnServer("bye", "secret123");
        ActivityController<MainActivity> main = AppFlow.logIn(name, "secret123");
        ProfileFragment profile = AppFlow.openProfileTab(main.get());
        // Tapping this view of the profile must log out: MainActivity finishes and the stored
        // session is cleared.
        profile.getView().findViewById(2131362009).performClick();
        assertTrue(AppFlow.settle(5000, main.get()::isFinishing));
        assertFalse(LoginSessionManager.getInstance(main.get()).sessionStore.hasSession());
        // follow returns the activity MainActivity started, which must be the login screen, and
        // logging in again must still work afterwards.
        Activity login = AppFlow.follow(main.get()).get();
        assertTrue(login instanceof LoginActivity);
        assertTrue("logged in again", AppFlow.logIn(name, "secret123").get() != null);
    }
    @Test
    public void theTabShowsTheUserAndPullToRefreshReloadsIt() throws Exception {
        String name = AppFlow.registerOnServer("me", "secret123");
        ActivityController<MainActivity> main = AppFlow.logIn(name, "secret123");
        // The IM start's success reloads the shown tab (showMainContent); a pull while that load runs is not a new load.
        assertTrue("IM started", AppFlow.settle(15000, () -> main.get().syncStarted));
        ProfileFragment profile = AppFlow.openProfileTab(main.get());
        assertEquals(name, profile.nicknameText.getText().toString());
        // The username and signature rows are compared with formatted string resources; a new user
        // shows that resource's text as its signature.
        assertEquals(profile.getString(2131820677, name), profile.usernameText.getText().toString());
        assertEquals(profile.getString(2131820679), profile.signatureValue.getText().toString());
        // refreshing must be false before the pull, otherwise onRefresh would not fetch the
        // changed signature.
        assertTrue(AppFlow.settle(5000, () -> !profile.refreshing));
        // Changes the signature on the server without going through the app, so only a real reload
        // can show it.
        TestServer.exec("api " + name + " POST /app/sdk/users/me {\"signature\":\"from elsewhere\"}");
        // The spinner is switched on by hand, as the swipe gesture would do, and the refresh then
        // runs through ProfileResultHandler's onRefresh.
        profile.refreshLayout.setRefreshing(true);
        new ProfileResultHandler(profile, 3).onRefresh();
        assertTrue(AppFlow.settle(15000, () -> "from elsewhere".contentEquals(profile.signatureValue.getText())));
        // The spinner must be off again once the reload has shown the new signature.
        assertFalse(profile.refreshLayout.isRefreshing());
    }

    /** Taps a profile row, types into the text editor it opens, taps done and hands the result back. */
    private static void edit(MainActivity main, ProfileFragment profile, int rowId, String text) throws Exception {
        // The row tap opens TextEditActivity, and follow returns that editor.
        profile.getView().findViewById(rowId).performClick();
        TextEditActivity editor = (TextEditActivity) AppFlow.follow(main).get();
        editor.input.setText(text);
        // Done is the header's action text; tapping it must finish the editor, and returnResult
        // then delivers the editor's result back to MainActivity.
        editor.page.getHeader().getActionTextView().performClick();
        assertTrue(editor.isFinishing());
        AppFlow.returnResult(main, editor);
        // saving turns false once the save to the server has completed.
        assertTrue("saved", AppFlow.settle(5000, () -> !profile.saving));
    }

    @Test
    public void editingNicknameAndSignatureSavesThemOnTheServer() throws Exception {
        String name = AppFlow.registerOnServer("edit", "secret123");
        ActivityController<MainActivity> main = AppFlow.logIn(name, "secret123");
        ProfileFragment profile = AppFlow.openProfileTab(main.get());
        // The nickname is typed with spaces around it, and the row must show it trimmed.
        edit(main.get(), profile, 2131362011, "  New Nick ");
        assertEquals("New Nick", profile.nicknameValue.getText().toString());
        edit(main.get(), profile, 2131362021, "a new line");
        assertEquals("a new line", profile.signatureValue.getText().toString());
        // The account's user object in MainActivity must carry the new nickname too.
        assertEquals("New Nick", main.get().account.user.nickname);
        // A lookup on the server confirms that both values were stored there, not only shown in
        // the app.
        String me = TestServer.exec("api " + name + " GET /app/sdk/users/lookup?username=" + name);
        assertTrue(me, me.contains("New Nick") && me.contains("a new line"));
    }
}

package app.auth;

import android.app.Activity;

import com.melnobex.host.AppFlow;
import com.melnobex.host.LoginActivity;
import com.melnobex.host.MainActivity;
import com.melnobex.host.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The profile tab: the user it shows, its rows, and logging out. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    @Before
    public void server() throws Exception {
        TestServer.start();
    }

    @Test
    public void loggingOutReturnsToTheLoginScreen() throws Exception {
        String name = AppFlow.registerOnServer("bye", "secret123");
        ActivityController<MainActivity> main = AppFlow.logIn(name, "secret123");
        ProfileFragment profile = AppFlow.openProfileTab(main.get());
        profile.getView().findViewById(2131362009).performClick();
        assertTrue(AppFlow.settle(5000, main.get()::isFinishing));
        assertFalse(LoginSessionManager.getInstance(main.get()).sessionStore.hasSession());
        Activity login = AppFlow.follow(main.get()).get();
        assertTrue(login instanceof LoginActivity);
        assertTrue("logged in again", AppFlow.logIn(name, "secret123").get() != null);
    }
}

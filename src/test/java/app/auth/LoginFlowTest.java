/*
 * Registers a user on the test server, logs in through AppFlow, and checks that MainActivity is
 * not finishing and that LoginSessionManager's session store now holds a session.
 */
package app.auth;

import com.melnobex.host.AppFlow;
import com.melnobex.host.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Logging in with account and password opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    @Test
    public void logInOpensTheMainScreen() throws Exception {
        String name = AppFlow.registerOnServer("carol", "secret123");
        ActivityController<MainActivity> main = AppFlow.logIn(name, "secret123");
        assertFalse(main.get().isFinishing());
        assertTrue(LoginSessionManager.getInstance(main.get()).sessionStore.hasSession());
    }
}

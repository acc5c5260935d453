/*
 * Drives the password-change and account-deactivation forms of AccountSecurityActivity against
 * TestServer, checking both what the screen shows and what the server records. Before each test
 * the server is started and privacy consent is stored. After each test the app's static IM client
 * and login manager are cleared, so one test's login cannot carry into the next. Tests that need a
 * real session register a user through the server console and log in through AppFlow. They then
 * reach the screen through a profile-tab row, or build it directly with the "mode" extra set to
 * "password".
 */
package com.melnobex.host;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.auth.ProfileFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Changing the password and deactivating the account, from the profile tab's rows, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountSecurityActivityTest {
    @Before
    public void server() throws Exception {
        // The server has to be up before any login or HTTPS request is made.
        TestServer.start();
        AppFlow.giveConsent();
    }

    /** Each test starts as a fresh process would: the app's statics (IM client, login manager) go. */
    @After
    public void endProcess() {
        // Without this, ImFacade.instance from an earlier login would remain, and AppFlow.imReady
        // could report ready before this test's own login.
        AppFlow.killProcess();
    }

    /** Logs in, opens the profile tab and taps one of its rows; returns the screen the row opens. */
    private static AccountSecurityActivity openFromProfile(MainActivity main, int rowId) throws Exception {
        ProfileFragment profile = AppFlow.openProfileTab(main);
        // The row click starts the screen from MainActivity, so the started intent is read from
        // main below, not from the fragment.
        profile.getView().findViewById(rowId).performClick();
        // follow builds whatever MainActivity started next; the cast fails if the row opened a
        // different screen, so the row id is checked too.
        return (AccountSecurityActivity) AppFlow.follow(main).get();
    }

    /**
     * Opens the form straight in password mode, with no login of its own, for checks of local
     * validation or after an earlier AppFlow.logIn.
     */
    private static AccountSecurityActivity passwordScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountSecurityActivity.class).putExtra("mode", "password");
        return Robolectric.buildActivity(AccountSecurityActivity.class, intent).setup().get();
    }

    @Test
    public void changingThePasswordLetsTheNewOneLogIn() throws Exception {
        // registerOnServer adds a unique suffix to "pw", so the returned name, not the prefix, is
        // what later steps must use.
        String name = AppFlow.registerOnServer("pw", "secret123");
        ActivityController<MainActivity> main = AppFlow.logIn(name, "secret123");
        AccountSecurityActivity screen = openFromProfile(main.get(), 2131362005);
        screen.oldPasswordInput.setText("secret123");
        screen.newPasswordInput.setText("newpass1");
        screen.confirmPasswordInput.setText("newpass1");
        // Old password filled, and an 8-character new password matching its confirmation, enable
        // the action.
        assertTrue(screen.actionText.isEnabled());
        screen.actionText.performClick();
        // Finishing is polled for up to 5 seconds because the save runs as background network
        // work.
        assertTrue("the screen closes once saved", AppFlow.settle(5000, screen::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(screen.getString(2131820691), ShadowToast.getTextOfLatestToast());
        // The server console is asked directly, so the old password is shown to fail on the server
        // itself.
        assertTrue(TestServer.exec("login " + name + " secret123").startsWith("failed"));
        // logIn throws if the IM client is not ready within 15 seconds, so reaching get() proves
        // the new password works end to end.
        assertNotNull(AppFlow.logIn(name, "newpass1").get());
    }

    @Test
    public void aMismatchedConfirmationOrAShortPasswordKeepsSaveDisabled() {
        AccountSecurityActivity screen = passwordScreen();
        screen.oldPasswordInput.setText("secret123");
        screen.newPasswordInput.setText("newpass1");
        screen.confirmPasswordInput.setText("newpass2");
        // The confirmation error is compared with the app's own string resource, not a literal.
        assertEquals(screen.getString(2131820693), String.valueOf(screen.confirmPasswordInput.getError()));
        assertFalse(screen.actionText.isEnabled());
        screen.newPasswordInput.setText("short");
        screen.confirmPasswordInput.setText("short");
        // "short" matches in both fields but has 5 characters, so only the length rule keeps the
        // action disabled.
        assertFalse("at least 6 characters", screen.actionText.isEnabled());
    }

    @Test
    public void aWrongOldPasswordShowsTheServersError() throws Exception {
        String name = AppFlow.registerOnServer("pwold", "secret123");
        // A logged-in session is set up first; the test expects the error to come from the
        // server's password check.
        AppFlow.logIn(name, "secret123");
        AccountSecurityActivity screen = passwordScreen();
        screen.oldPasswordInput.setText("secret999");
        screen.newPasswordInput.setText("newpass1");
        screen.confirmPasswordInput.setText("newpass1");
        screen.actionText.performClick();
        // The server's answer arrives asynchronously, so errorText is polled until it is
        // non-empty.
        assertTrue(AppFlow.settle(5000, () -> screen.errorText.length() > 0));
        assertEquals("原密码错误", screen.errorText.getText().toString());
        assertFalse(screen.isFinishing());
        // After a failed request the inputs and action are enabled again, so the person can retry
        // without reopening the screen.
        assertTrue("the form can be sent again", screen.oldPasswordInput.isEnabled() && screen.actionText.isEnabled());
    }

    @Test
    public void deactivatingWithThePasswordEndsTheAccountAndReturnsToLogin() throws Exception {
        String name = AppFlow.registerOnServer("deact", "secret123");
        ActivityController<MainActivity> main = AppFlow.logIn(name, "secret123");
        AccountSecurityActivity screen = openFromProfile(main.get(), 2131362006);
        // With the password field still empty the deactivate button starts disabled.
        assertFalse("a password is required", screen.deactivateButton.isEnabled());
        screen.deactivateInput.setText("secret999");
        screen.deactivateButton.performClick();
        assertTrue(AppFlow.settle(5000, () -> screen.errorText.length() > 0));
        // A wrong password leaves the account active and the screen open, so the same screen is
        // reused for the right one.
        assertEquals("密码错误", screen.errorText.getText().toString());
        screen.deactivateInput.setText("secret123");
        screen.deactivateButton.performClick();
        assertTrue(AppFlow.settle(5000, screen::isFinishing));
        // The result intent carries account_deactivated as true; it is what MainActivity receives
        // below.
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("account_deactivated", false));
        // Each line of the server's user listing is checked; the name padded with spaces cannot
        // match a longer name, and the line must end with the deactivated status.
        assertTrue(java.util.Arrays.stream(TestServer.exec("users").split("\n"))
                .anyMatch(line -> line.contains(" " + name + " ") && line.endsWith(" deactivated")));
        // returnResult hands the finished screen's result to MainActivity as Android would, then
        // lets it run for 200 ms.
        AppFlow.returnResult(main.get(), screen);
        Activity login = AppFlow.follow(main.get()).get();
        assertTrue("the login screen comes back", login instanceof LoginActivity);
    }
}

/*
 * Exercises LoginActivity against TestServer. It covers registering, the errors shown for a wrong
 * password, blank fields or a wrong captcha, the captcha flow when the server config enables it,
 * and closed registration. Each test starts the server and stores consent first, and clears the
 * app's statics after. open waits for userState, which the screen sets once the server's config
 * has arrived, so every check sees the final form. submit taps once and returns the started
 * intent, or null once an error shows and submitting has ended. Config changes go through the
 * server console and are undone in finally blocks, since the server outlives each test.
 */
package com.melnobex.host;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import app.auth.LoginSessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The login screen against the server stand-in: register, the errors it shows (wrong password, an empty field, a bad
 * captcha), the captcha when the config asks for one, and closed registration.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Before
    public void server() throws Exception {
        TestServer.start();
        AppFlow.giveConsent();
    }

    /** Each test starts as a fresh process would: the app's statics (IM client, login manager) go. */
    @After
    public void endProcess() {
        AppFlow.killProcess();
    }

    /** The login screen (or its register mode) once its config has arrived. */
    private static LoginActivity open(boolean register) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("register", register);
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // Without this wait, the captcha row and the register switch could be checked before the
        // config decides them.
        assertTrue("the config arrives", AppFlow.settle(5000, () -> screen.userState != null));
        return screen;
    }

    private static void fill(LoginActivity screen, String account, String password) {
        screen.accountInput.setText(account);
        screen.passwordInput.setText(password);
    }

    /** Taps submit and waits for the main screen to be started (null if it wasn't within the time). */
    private static Intent submit(LoginActivity screen) {
        screen.submitButton.performClick();
        Intent[] next = new Intent[1];
        // Polling stops at whichever comes first: a started activity, or a visible error with
        // submitting cleared, meaning the request ended in failure. The one-slot array lets the
        // lambda hand the intent out.
        AppFlow.settle(8000, () -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null
                || screen.errorText.getVisibility() == View.VISIBLE && !screen.submitting);
        return next[0];
    }

    @Test
    public void registeringANewAccountOpensTheMainScreen() throws Exception {
        LoginActivity login = open(false);
        // Register mode opens as a separate LoginActivity, reached through follow.
        login.switchModeText.performClick();
        Activity register = AppFlow.follow(login).get();
        LoginActivity screen = (LoginActivity) register;
        assertTrue(AppFlow.settle(5000, () -> screen.userState != null));
        assertTrue(screen.registerMode);
        String name = AppFlow.newUserName("reg");
        fill(screen, name, "secret123");
        Intent main = submit(screen);
        assertNotNull("the main screen opens: " + screen.errorText.getText(), main);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The name padded with spaces cannot match a longer name in the server's user listing.
        assertTrue(TestServer.exec("users").contains(" " + name + " "));
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorAndStays() throws Exception {
        String name = AppFlow.registerOnServer("wrong", "secret123");
        LoginActivity screen = open(false);
        fill(screen, name, "secret999");
        assertNull(submit(screen));
        // The server's error text is shown unchanged, so it is compared as a literal.
        assertEquals("账号或密码错误", screen.errorText.getText().toString());
        assertTrue("submit can be tapped again", screen.submitButton.isEnabled());
    }

    @Test
    public void anEmptyFieldKeepsSubmitDisabled() {
        LoginActivity screen = open(false);
        fill(screen, "someone", "");
        assertFalse(screen.submitButton.isEnabled());
        // The keyboard's done action is tried with the password empty; nothing must start from it
        // either.
        screen.passwordInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        fill(screen, "   ", "secret123");
        // Three spaces count as empty, so the account is trimmed before the check.
        assertFalse("a blank account counts as empty", screen.submitButton.isEnabled());
        // performClick runs the listener even on a disabled view, so this checks the click
        // handler's own guard.
        screen.submitButton.performClick();
        AppFlow.settle(300);
        assertFalse(screen.submitting);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void theLoginCaptchaIsShownCheckedAndRefreshed() throws Exception {
        String name = AppFlow.registerOnServer("cap", "secret123");
        // Enabled before the screen opens, since the form is set up from the config it fetches.
        TestServer.exec("config login_captcha true");
        try {
            LoginActivity screen = open(false);
            assertEquals(View.VISIBLE, screen.codeRow.getVisibility());
            assertTrue("the captcha image arrives", AppFlow.settle(5000, () -> screen.captchaView.getDrawable() != null));
            fill(screen, name, "secret123");
            assertFalse("the code is required", screen.submitButton.isEnabled());
            // the app's session id, as its client keeps it (the client lives as long as the process)
            String phpsid = ((android.content.SharedPreferences) LoginSessionManager.getInstance(screen).sessionStore.prefs)
                    .getString("phpsid", null);
            String first = TestServer.exec("captcha " + phpsid + " login");
            // Whatever the current code is, the other of two fixed codes is typed: if it is 0000,
            // 1111 goes in, otherwise 0000, so the code is always wrong.
            screen.extraInput.setText(first.equals("0000") ? "1111" : "0000");
            assertNull(submit(screen));
            assertEquals("验证码错误", screen.errorText.getText().toString());
            // a new captcha is fetched after the failure and the typed code is cleared
            assertTrue(AppFlow.settle(5000, () -> !"null".equals(exec("captcha " + phpsid + " login"))));
            assertEquals("", screen.extraInput.getText().toString());
            // The fresh code is read from the server and typed, so this submit should log in.
            screen.extraInput.setText(TestServer.exec("captcha " + phpsid + " login"));
            Intent main = submit(screen);
            assertNotNull("the right code logs in: " + screen.errorText.getText(), main);
        } finally {
            // Restored even when an assertion fails, because the config stays on the server for
            // the rest of the JVM.
            TestServer.exec("config login_captcha false");
        }
    }

    @Test
    public void closedRegistrationIsRefused() throws Exception {
        TestServer.exec("config register_enabled false");
        try {
            LoginActivity login = open(false);
            // With registration closed the switch is hidden, so follow cannot reach register mode;
            // the register screen is built directly instead.
            assertEquals("no way to the register mode", View.GONE, login.switchModeText.getVisibility());
            LoginActivity screen = open(true);
            assertEquals("暂未开放注册", screen.errorText.getText().toString());
            fill(screen, AppFlow.newUserName("closed"), "secret123");
            // Submit stays disabled even with both fields filled.
            assertFalse(screen.submitButton.isEnabled());
        } finally {
            TestServer.exec("config register_enabled true");
        }
    }

    /**
     * Wraps TestServer.exec for use inside a BooleanSupplier lambda, which cannot throw checked
     * exceptions.
     */
    private static String exec(String line) {
        try {
            return TestServer.exec(line);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

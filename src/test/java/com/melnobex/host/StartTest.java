package com.melnobex.host;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The app's start: the privacy consent gate in front of the first screen, then the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void server() throws Exception {
        TestServer.start();
    }

    private AlertDialog consentDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("the consent dialog shows", dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void firstRunShowsConsentAndDecliningFinishes() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = consentDialog();
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString().isEmpty());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppFlow.settle(200);
        assertTrue(main.get().isFinishing());
        assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("host_privacy", 0)
                .getInt("xiaomi_accepted_version", 0));
    }

    /**
     * The start command keeps the screens as Android does: the launcher's screen handed over to the login screen with
     * CLEAR_TASK, so back there ends the app (it used to bring back the finished main screen). The device's clock shows
     * the real date (it used to start in 1970).
     */
    @Test
    public void startCommandBackOnTheLoginScreenEndsTheApp() throws Exception {
        AppFlow.giveConsent();
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        java.io.PrintStream out = System.out;
        System.setIn(new java.io.ByteArrayInputStream("back\nquit\n".getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        System.setOut(new java.io.PrintStream(printed, true, "UTF-8"));
        try {
            new StartDriver().run();
        } finally {
            System.setOut(out);
            org.robolectric.shadows.ShadowView.setUseRealViewAnimations(false);
        }
        String shown = printed.toString("UTF-8");
        assertTrue(shown, shown.contains("=== LoginActivity ==="));
        assertFalse(shown, shown.substring(shown.indexOf("=== LoginActivity ===")).contains("=== MainActivity"));
        assertTrue(shown, shown.contains("(the app's last screen finished: the app ended)"));
        assertTrue("the device's clock shows today", android.text.format.DateUtils.isToday(System.currentTimeMillis()));
    }

    @Test
    public void acceptingStoresConsentAndShowsTheLoginScreen() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        consentDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.settle(500);
        assertEquals(2, RuntimeEnvironment.getApplication().getSharedPreferences("host_privacy", 0)
                .getInt("xiaomi_accepted_version", 0));
        // accepting recreates the screen; with no session it hands over to the login screen
        main.recreate();
        AppFlow.settle(500);
        ActivityController<? extends Activity> login = AppFlow.follow(main.get());
        assertNotNull("the login screen opens", login);
        assertTrue(login.get() instanceof LoginActivity);
        LoginActivity screen = (LoginActivity) login.get();
        assertEquals(View.VISIBLE, screen.findViewById(2131361877).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(2131361872).getVisibility());
        assertEquals(View.VISIBLE, screen.submitButton.getVisibility());
    }
}

/*
 * Drives the privacy policy screen from a logged-in session. Each test registers a user on the
 * test server, logs in, and opens the page from the profile tab. The first test checks the loaded
 * page and the header action. The second withdraws consent and checks what is cleared and how the
 * app restarts.
 */
package com.melnobex.host;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import app.auth.LoginSessionManager;
import app.auth.PrivacyConsent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The privacy policy page from the profile tab, and withdrawing consent there. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {
    /**
     * Runs before each test, so every test gets a server after the previous process was ended.
     */
    @Before
    public void server() throws Exception {
        TestServer.start();
    }

    /** Each test starts as a fresh process would: the app's statics (IM client, login manager) go. */
    @After
    public void endProcess() {
        AppFlow.killProcess();
    }

    /**
     * Clicks a view in the profile tab's view, then follow gives the screen that click started;
     * the cast fails if another activity was started.
     */
    private static PrivacyPolicyActivity openFromProfile(MainActivity main) throws Exception {
        AppFlow.openProfileTab(main).getView().findViewById(2131362016).performClick();
        return (PrivacyPolicyActivity) AppFlow.follow(main).get();
    }

    @Test
    public void thePolicyPageShowsTheBundledPolicy() throws Exception {
        String name = AppFlow.registerOnServer("policy", "secret123");
        ActivityController<MainActivity> main = AppFlow.logIn(name, "secret123");
        PrivacyPolicyActivity page = openFromProfile(main.get());
        assertEquals("file:///android_asset/privacy.html", shadowOf(page.policyWebView).getLastLoadedUrl());
        // read() returns -1 on an empty asset and a byte from 0 to 255 otherwise, so this needs a
        // non-empty file whose first byte isn't zero.
        assertTrue(page.getAssets().open("privacy.html").read() > 0);
        assertTrue("a withdraw action is offered once consent is given",
                ((HostPageHeaderView) page.findViewById(2131362393)).getActionTextView().length() > 0);
    }

    @Test
    public void withdrawingConsentClearsTheSessionAndRestartsAtTheConsentGate() throws Exception {
        String name = AppFlow.registerOnServer("withdraw", "secret123");
        ActivityController<MainActivity> main = AppFlow.logIn(name, "secret123");
        PrivacyPolicyActivity page = openFromProfile(main.get());
        ((HostPageHeaderView) page.findViewById(2131362393)).getActionTextView().performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirms the withdrawal; settle then gives it 500 ms to take effect before the checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.settle(500);
        assertTrue(page.isFinishing());
        assertFalse(PrivacyConsent.hasConsent(page));
        assertFalse(LoginSessionManager.getInstance(page).sessionStore.hasSession());
        Intent restart = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Masking with both flags ignores any other flags that are set, while the equality needs
        // both: a new task that clears the old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // the restarted app asks for consent again
        Activity again = org.robolectric.Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        // A fresh MainActivity built from the restart intent must show a dialog and lack the view
        // with id 2131361991.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(again.getWindow().getDecorView().findViewById(2131361991) == null);
    }
}

/*
 * Shares plain text into ShareActivity with consent given but nobody logged in. It checks that the
 * prompt dialog shows and no polling has begun, and that confirming the prompt opens MainActivity
 * and finishes the share screen.
 */
package com.melnobex.host;

import androidx.appcompat.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A share into the app with nobody signed in asks to log in first (its own JVM: no session from other tests). */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    @Test
    public void withoutASessionTheLoginPromptShows() throws Exception {
        TestServer.start();
        AppFlow.giveConsent();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "words");
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        // The share screen must not have begun polling while the prompt is up.
        assertFalse(share.polling);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the button click posted, so the started activity and the finish are
        // recorded before the checks.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Intent next = shadowOf(share).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(share.isFinishing());
    }
}

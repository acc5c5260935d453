/*
 * Drives the scanner's gallery path through four helpers that the other QR tests reuse. qrImage
 * renders text as a QR PNG with the app's own encoder and returns its file Uri; openScanner starts
 * the navigation activity at the scanner destination. pickFromGallery taps the album button and
 * answers the picker with that Uri through the activity shadow, and shown reads whichever fragment
 * sits in the navigation root. The test logs a user in, scans a web link, and expects the web
 * result screen with the link as its value.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melnobex.host.AppFlow;
import com.melnobex.host.MainActivity;
import com.melnobex.sdk.ui.PopoNavigationActivity;
import com.melnobex.sdk.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The QR scanner: codes read from a gallery image (and camera frames) route to the result screens. */
@RunWith(RobolectricTestRunner.class)
public class QrScanFlowTest {
    /** A PNG of a QR code made by the app's own encoder. */
    static Uri qrImage(String text) throws Exception {
        Bitmap bitmap = ViewUtils.encodeQrBitmap(400, text);
        File file = File.createTempFile("qrcode", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** The scanner screen, opened as the app's QR_SCANNER destination. */
    static PopoNavigationActivity openScanner(android.content.Context from) {
        Intent intent = PopoNavigationActivity.intentForDestination(from, 4);
        return Robolectric.buildActivity(PopoNavigationActivity.class, intent).setup().get();
    }

    static Fragment shown(PopoNavigationActivity nav) {
        return nav.getSupportFragmentManager().findFragmentById(R.id.popo_navigation_root);
    }

    /** Picks the image in the system picker the album button opens. */
    static void pickFromGallery(PopoNavigationActivity nav, Uri image) {
        nav.findViewById(R.id.qr_action_album).performClick();
        // This takes the request the album click just started, so the click must come first; the
        // next assertion checks that it is a content picker.
        ShadowActivity.IntentForResult picker = shadowOf(nav).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The result carries only the data Uri, with no ClipData.
        shadowOf(nav).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image));
    }

    @Test
    public void aWebLinkFromTheGalleryOpensTheWebResult() throws Exception {
        String me = AppFlow.registerOnServer("quinn", "secret123");
        ActivityController<MainActivity> main = AppFlow.logIn(me, "secret123");
        PopoNavigationActivity nav = openScanner(main.get());
        assertTrue(shown(nav) instanceof QrScanFragment);
        pickFromGallery(nav, qrImage("https://example.org/welcome"));
        assertTrue(AppFlow.settle(10000, () -> shown(nav) instanceof QrResultFragment));
        QrResultFragment result = (QrResultFragment) shown(nav);
        assertTrue(result.isWebResult);
        assertEquals("https://example.org/welcome", result.value);
    }
}

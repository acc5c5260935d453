/*
 * Checks the my-QR-code screen under Robolectric. The shown bitmap is decoded back to its link
 * with zxing, then entries of the more menu are picked in the bottom dialog by their label text,
 * and the toast and share chooser that follow are checked.
 */
package com.melnobex.host;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My QR code: the code for my account, saved to the gallery, shared through the FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class MyQrCodeActivityTest {
    /** Reads the QR code in a bitmap with zxing. */
    public static String decode(Bitmap bitmap) throws Exception {
        // getPixels fills the array row by row with a stride of the width, which is the layout
        // RGBLuminanceSource expects. HybridBinarizer turns luminance into black and white, and
        // MultiFormatReader throws NotFoundException when no code is found, which fails the test.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    /**
     * Depth-first search for the first TextView whose text equals text; contentEquals compares
     * styled text by its characters. It returns null when nothing matches, so choose would then
     * fail with a NullPointerException.
     */
    static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The menu must be opened first so that the latest dialog is its sheet. Idling the main looper
     * lets the work the click posted run before the caller asserts.
     */
    static void choose(MyQrCodeActivity activity, int label) {
        activity.showMoreMenu();
        Dialog sheet = ShadowDialog.getLatestDialog();
        withText(sheet.getWindow().getDecorView(), activity.getString(label)).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void showsSavesAndSharesMyCode() throws Exception {
        AppFlow.giveConsent();
        Intent intent = new Intent().putExtra("username", "ann b").putExtra("nickname", "Ann");
        MyQrCodeActivity activity = Robolectric.buildActivity(MyQrCodeActivity.class, intent).setup().visible().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(2131362029)).getDrawable()).getBitmap();
        // The username "ann b" from the intent comes back percent-encoded, as ann%20b, in the
        // account parameter of the link.
        assertEquals("melnobex://friend?account=ann%20b", decode(shown));

        choose(activity, 2131821327);
        assertTrue(AppFlow.settle(5000, () -> ShadowToast.getLatestToast() != null));
        assertEquals(activity.getString(0x7f11008d), ShadowToast.getTextOfLatestToast());

        choose(activity, 2131821330);
        // This entry must start a chooser that wraps the send intent under EXTRA_INTENT, and its
        // stream must be a content Uri.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri png = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", png.getScheme());
    }
}

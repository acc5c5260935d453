/*
 * Runs the friend-code path end to end. Two users are registered on the test server, the first
 * logs in, and the scanner is given gallery images of friend-scheme QR codes. Scanning one's own
 * account only shows a toast. Scanning the other account opens that user's profile; the test sends
 * a friend request from it, then reads the other user's notices from the server to find the qr
 * source.
 */
package app.ui;

import android.net.Uri;
import android.view.View;

import com.melnobex.host.AppFlow;
import com.melnobex.host.MainActivity;
import com.melnobex.host.TestServer;
import com.melnobex.sdk.ui.PopoNavigationActivity;
import com.melnobex.sdk.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A scanned friend code opens that user's profile, whose friend request carries the QR source; my own code only says so. */
@RunWith(RobolectricTestRunner.class)
public class QrFriendCodeTest {
    @Test
    public void aFriendCodeOpensTheUser() throws Exception {
        String me = AppFlow.registerOnServer("uma", "secret123");
        String tom = AppFlow.registerOnServer("tom", "secret123");
        ActivityController<MainActivity> main = AppFlow.logIn(me, "secret123");
        PopoNavigationActivity nav = QrScanFlowTest.openScanner(main.get());
        // The account goes through Uri.encode so that special characters in it survive as a query
        // value.
        QrScanFlowTest.pickFromGallery(nav, QrScanFlowTest.qrImage("melnobex://friend?account=" + Uri.encode(me)));
        assertTrue(AppFlow.settle(10000, () -> ShadowToast.getLatestToast() != null));
        assertEquals(nav.getString(0x7f11016f), ShadowToast.getTextOfLatestToast());

        QrScanFlowTest.pickFromGallery(nav, QrScanFlowTest.qrImage("melnobex://friend?account=" + Uri.encode(tom)));
        // Waits until the profile is shown and its name view holds tom's account text, not merely
        // until the fragment exists.
        assertTrue(AppFlow.settle(10000, () -> QrScanFlowTest.shown(nav) instanceof UserProfileFragment
                && ((UserProfileFragment) QrScanFlowTest.shown(nav)).nameText != null
                && tom.contentEquals(((UserProfileFragment) QrScanFlowTest.shown(nav)).nameText.getText())));
        // A friend request sent from that profile reaches the server with the QR source.
        assertTrue(AppFlow.settle(10000, () -> shown(nav, R.id.user_profile_add_button)));
        nav.findViewById(R.id.user_profile_add_button).performClick();
        assertTrue(AppFlow.settle(5000, () -> shown(nav, R.id.user_verify_submit)));
        nav.findViewById(R.id.user_verify_submit).performClick();
        // The verify screen closing and the profile header showing again mark the request as sent
        // before the server is queried.
        assertTrue("back on the profile", AppFlow.settle(10000,
                () -> !shown(nav, R.id.user_verify_submit) && shown(nav, R.id.user_profile_header)));
        String notices = TestServer.exec("api " + tom + " GET /app/sdk/notices");
        assertTrue(notices, notices.contains("\"source\":\"qr\""));
    }

    /**
     * isShown also requires every ancestor to be visible and attached, so a view inside a hidden
     * layout does not count.
     */
    private static boolean shown(PopoNavigationActivity nav, int id) {
        View v = nav.findViewById(id);
        return v != null && v.isShown();
    }
}

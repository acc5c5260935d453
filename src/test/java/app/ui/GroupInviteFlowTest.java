/*
 * Has the owner of a group request an invite payload through the API. A separate user who is no
 * member and no friend of the owner logs in and scans that payload from a gallery image. The
 * scanner shows a GroupInvitePreviewFragment, and its join button is clicked. The result is
 * checked on the server as the owner sees the member list.
 */
package app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import com.melnobex.host.AppFlow;
import com.melnobex.host.MainActivity;
import com.melnobex.host.MyQrCodeActivityTest;
import com.melnobex.host.TestServer;
import com.melnobex.sdk.ui.PopoNavigationActivity;
import com.melnobex.sdk.ui.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Group invite QR: the owner's invite card, and another user joining by scanning it. */
@RunWith(RobolectricTestRunner.class)
public class GroupInviteFlowTest {
    @Test
    public void anInviteScannedByAnotherUserShowsThePreviewAndJoins() throws Exception {
        String me = AppFlow.registerOnServer("joy", "secret123");
        String owner = AppFlow.registerOnServer("oli", "secret123");
        String pal = AppFlow.registerOnServer("pal", "secret123");
        TestServer.exec("friend " + pal + " " + owner + " hi");
        TestServer.exec("accept " + owner);
        String groupId = new JSONObject(TestServer.exec("group " + owner + " " + pal + " qr club"))
                .getJSONObject("group").getString("group_id");
        // The payload comes from the server's invite endpoint, so the QR holds exactly what the
        // server issued.
        String payload = new JSONObject(TestServer.exec("api " + owner + " POST /app/sdk/groups/invite {\"group_id\":\""
                + groupId + "\"}")).getString("payload");
        ActivityController<MainActivity> main = AppFlow.logIn(me, "secret123");
        PopoNavigationActivity nav = QrScanFlowTest.openScanner(main.get());
        // qrImage encodes the payload, and pickFromGallery feeds that image to the scanner as a
        // gallery pick.
        QrScanFlowTest.pickFromGallery(nav, QrScanFlowTest.qrImage(payload));
        // The preview must also have loaded its invitePreview, since the name text is read from it
        // next.
        assertTrue(AppFlow.settle(10000, () -> QrScanFlowTest.shown(nav) instanceof GroupInvitePreviewFragment
                && ((GroupInvitePreviewFragment) QrScanFlowTest.shown(nav)).invitePreview != null));
        GroupInvitePreviewFragment preview = (GroupInvitePreviewFragment) QrScanFlowTest.shown(nav);
        assertEquals("qr club", preview.nameText.getText().toString());
        preview.joinButton.performClick();
        // Polls the owner's member list for me's name; TestServer.exec throws checked exceptions,
        // so they are rethrown as AssertionError inside the lambda.
        assertTrue(AppFlow.settle(10000, () -> {
            try {
                return TestServer.exec("api " + owner + " GET /app/sdk/groups/members?group_id=" + groupId).contains(me);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
    }
}

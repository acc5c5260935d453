/*
 * Creates a two-member group on the server and logs its creator in. The test uses the scanner's
 * PopoNavigationActivity only as a host for a GroupInviteFragment built by hand. Once the fragment
 * has loaded the invite and drawn the card, the QR bitmap is decoded and checked against the
 * invite payload format and the group name.
 */
package app.ui;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The group invite card of a group whose members may share it: its QR holds the invite payload. */
@RunWith(RobolectricTestRunner.class)
public class GroupInviteCardTest {
    @Test
    public void theOwnerSeesTheInviteCode() throws Exception {
        String me = AppFlow.registerOnServer("ivy", "secret123");
        String pal = AppFlow.registerOnServer("pal", "secret123");
        TestServer.exec("friend " + pal + " " + me + " hi");
        TestServer.exec("accept " + me);
        String groupId = new JSONObject(TestServer.exec("group " + me + " " + pal + " card club"))
                .getJSONObject("group").getString("group_id");
        ActivityController<MainActivity> main = AppFlow.logIn(me, "secret123");
        // Opening the scanner yields a PopoNavigationActivity whose root container can hold the
        // card fragment.
        PopoNavigationActivity nav = QrScanFlowTest.openScanner(main.get());
        // As the group info's invite row does.
        GroupInviteFragment card = new GroupInviteFragment();
        Bundle args = new Bundle();
        // The fragment finds its group only through this argument key.
        args.putString("popo.group-invite.group-id", groupId);
        card.setArguments(args);
        ViewUtils.replaceFragment(nav.getSupportFragmentManager(), R.id.popo_navigation_root, card, "popo-group-invite", false);
        // Both fields must be set, because the QR is read from the drawn card image.
        assertTrue(AppFlow.settle(10000, () -> card.invite != null && card.cardBitmap != null));
        Bitmap qr = ((BitmapDrawable) card.cardImage.getDrawable()).getBitmap();
        // Decodes the QR through MyQrCodeActivityTest.decode, reading the bitmap from the image
        // view's drawable.
        String payload = MyQrCodeActivityTest.decode(qr);
        // The token begins with the group id and a dot; whatever follows is not checked.
        assertTrue(payload, payload.startsWith("demochat://group-invite?token=" + groupId + "."));
        assertEquals("card club", card.nameText.getText().toString());
    }
}

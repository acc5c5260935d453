package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.melnobex.host.AppFlow;
import com.melnobex.sdk.ui.PopoGroupAvatarActivity;
import com.melnobex.sdk.ui.PopoGroupAvatarCropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Changing the group avatar: the group info's avatar opens the avatar page; its action sheet picks an image from the
 * gallery, which the crop page crops and uploads; the avatar page and the info page show the new avatar, and the
 * members see it on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupAvatarTest {
    @Test
    public void changeTheGroupAvatarFromTheGroupInfo() throws Exception {
        GroupSteps g = new GroupSteps().friends().group().logIn().openChat();
        GroupInfoFragment info = g.openInfo();
        GroupSteps.click(g.chat.get(), "group_info_avatar");
        ShadowActivity.IntentForResult opened = shadowOf(g.chat.get()).getNextStartedActivityForResult();
        assertEquals(PopoGroupAvatarActivity.class.getName(), opened.intent.getComponent().getClassName());
        ActivityController<PopoGroupAvatarActivity> avatar = Robolectric.buildActivity(PopoGroupAvatarActivity.class, opened.intent).setup();
        // the page offers the camera and the gallery once the group says the user may change it
        assertTrue(AppFlow.settle(8000, () -> avatar.get().canOpenEditor()));
        avatar.get().saveButton.performClick();
        tapInSheet("从相册选择");
        ShadowActivity.IntentForResult gallery = shadowOf(avatar.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(avatar.get()).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pickedImage())));
        AppFlow.settle(200);

        ShadowActivity.IntentForResult cropping = shadowOf(avatar.get()).getNextStartedActivityForResult();
        assertNotNull(cropping);
        ActivityController<PopoGroupAvatarCropActivity> crop = Robolectric.buildActivity(PopoGroupAvatarCropActivity.class, cropping.intent).setup();
        assertTrue(AppFlow.settle(5000, () -> crop.get().findViewById(com.melnobex.host.R.id.crop_confirm).isEnabled()));
        AppFlow.settle(500);
        crop.get().findViewById(com.melnobex.host.R.id.crop_confirm).performClick();
        assertTrue(GroupSteps.until(10000, () -> g.detailAs(g.ann).getJSONObject("group").getBoolean("avatar_custom")));
        assertTrue(AppFlow.settle(5000, () -> crop.get().isFinishing()));

        // the crop page's result reaches the avatar page, which shows the new avatar and hands it back
        AppFlow.returnResult(avatar.get(), crop.get());
        String url = g.detailAs(g.ann).getJSONObject("group").getString("avatar");
        assertEquals("头像已更新", ShadowToast.getTextOfLatestToast());
        assertEquals(url, avatar.get().avatarUrl);
        assertEquals(Activity.RESULT_OK, shadowOf(avatar.get()).getResultCode());
        avatar.get().getOnBackPressedDispatcher().onBackPressed();
        AppFlow.settle(200);
        AppFlow.returnResult(g.chat.get(), avatar.get());
        // back on the info page, the group shows its new avatar
        assertTrue(AppFlow.settle(8000, () -> url.equals(info.currentGroupInfo().membership.groupIcon)));
    }

    /** Taps an entry of the open bottom sheet. */
    private static void tapInSheet(String text) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet != null && sheet.isShowing());
        android.view.View entry = GroupSteps.withText(sheet.getWindow().getDecorView(), text);
        assertNotNull(entry);
        entry.performClick();
        AppFlow.settle(100);
    }

    /** The image a user picks in the gallery. */
    private static File pickedImage() throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return picked;
    }
}

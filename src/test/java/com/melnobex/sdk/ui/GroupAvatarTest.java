package com.melnobex.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.melnobex.host.AppFlow;
import com.melnobex.host.TestServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertTrue;

/**
 * Changing the group avatar: the group info's avatar opens the avatar page; the picked image (here handed to the crop
 * page as the avatar page does after the gallery) is cropped and uploaded; the members see the new avatar.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupAvatarTest {
    @Test
    public void cropAndUploadTheGroupAvatar() throws Exception {
        String owner = AppFlow.registerOnServer("gava", "secret123");
        String ann = AppFlow.registerOnServer("gavb", "secret123");
        TestServer.exec("friend " + ann + " " + owner);
        TestServer.exec("accept " + owner);
        String groupId = new JSONObject(TestServer.exec("group " + owner + " " + ann)).getJSONObject("group").getString("group_id");
        AppFlow.logIn(owner, "secret123");
        Intent page = new Intent(RuntimeEnvironment.getApplication(), PopoGroupAvatarActivity.class)
                .putExtra("popo.group-avatar.id", groupId).putExtra("nickname", "g");
        ActivityController<PopoGroupAvatarActivity> avatar = Robolectric.buildActivity(PopoGroupAvatarActivity.class, page).setup();
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ActivityController<? extends Activity> crop = Robolectric.buildActivity(PopoGroupAvatarCropActivity.class,
                avatar.get().createEditorIntent(Uri.fromFile(picked))).setup();
        assertTrue(AppFlow.settle(5000, () -> crop.get().findViewById(com.melnobex.host.R.id.crop_confirm).isEnabled()));
        AppFlow.settle(500);
        crop.get().findViewById(com.melnobex.host.R.id.crop_confirm).performClick();
        assertTrue(AppFlow.settle(10000, () -> {
            try {
                return new JSONObject(TestServer.exec("api " + ann + " GET /app/sdk/groups/detail?group_id=" + groupId))
                        .getJSONObject("group").getBoolean("avatar_custom");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
    }
}

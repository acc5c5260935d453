/*
 * Runs the avatar change end to end. It logs in, opens AvatarActivity from the profile tab and
 * chooses the gallery in its dialog. A PNG is inserted into the media store and handed back as the
 * pick, then cropped and uploaded through HostAvatarCropActivity. The crop screen's result goes to
 * AvatarActivity, and AvatarActivity's result to MainActivity, each passed on by
 * AppFlow.returnResult. Finally the process statics are cleared, and a new MainActivity must load
 * the same URL from the server.
 */
package com.melnobex.host;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.view.View;

import app.auth.ProfileFragment;
import app.ui.MediaSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Changing the avatar from the profile tab: the avatar opens AvatarActivity, its header action offers the gallery, the
 * picked image goes through HostAvatarCropActivity to POST /app/auth/avatar, and the new avatar shows on the profile
 * tab and comes back from the server after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class AvatarActivityTest {
    @Test
    public void aPickedImageIsCroppedUploadedAndShown() throws Exception {
        TestServer.start();
        // The media store has to be set up before the insert below gives a content URI.
        MediaStoreStandIn.install();
        AppFlow.deviceCamera();
        String name = AppFlow.registerOnServer("ava", "secret123");
        ActivityController<MainActivity> main = AppFlow.logIn(name, "secret123");
        ProfileFragment profile = AppFlow.openProfileTab(main.get());
        profile.avatarView.performClick();
        AvatarActivity avatar = (AvatarActivity) AppFlow.follow(main.get()).get();
        // The header action is the saveButton field here; it opens a choice dialog, and
        // tapInDialog taps the entry with the given string resource's text.
        avatar.saveButton.performClick();
        MediaSteps.tapInDialog(avatar.getString(2131820697));

        // The person picks a picture in the gallery (the media store stand-in holds it).
        ContentValues row = new ContentValues();
        row.put("_display_name", "me.png");
        row.put("mime_type", "image/png");
        // The row is inserted first to get a content URI; the PNG bytes are then written through
        // that URI.
        Uri picked = avatar.getContentResolver().insert(android.provider.MediaStore.Files.getContentUri("external"), row);
        try (OutputStream out = avatar.getContentResolver().openOutputStream(picked)) {
            // A 64 by 48 image, so the crop screen gets a picture that is not square.
            Files.copy(MediaSteps.png("me.png", 64, 48).toPath(), out);
        }
        MediaSteps.pick(avatar, picked);
        // The crop screen is started for a result, so its intent is read from the for-result list,
        // not from the plain started list.
        ActivityController<HostAvatarCropActivity> crop = Robolectric.buildActivity(HostAvatarCropActivity.class,
                shadowOf(avatar).getNextStartedActivityForResult().intent).setup();
        View confirm = crop.get().findViewById(R.id.crop_confirm);
        // Confirm becomes enabled only once the picture has loaded, so it is polled for up to 10
        // seconds.
        assertTrue("the picture loads", AppFlow.settle(10000, confirm::isEnabled));
        confirm.performClick();
        assertTrue("uploaded", AppFlow.settle(15000, crop.get()::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(crop.get()).getResultCode());
        AppFlow.returnResult(avatar, crop.get());
        String url = avatar.avatarUrl;
        // The URL is passed as the assertion message so a wrong value shows in the report.
        assertTrue(url, url != null && url.startsWith("https://"));

        // Tapping this view finishes the avatar page, whose result MainActivity then receives.
        avatar.findViewById(2131361973).performClick();
        assertTrue(AppFlow.settle(3000, avatar::isFinishing));
        AppFlow.returnResult(main.get(), avatar);
        assertTrue("the profile tab shows the new avatar", AppFlow.settle(10000,
                () -> url.equals(profile.avatarView.avatarUrl) && profile.avatarView.imageView.getVisibility() == View.VISIBLE));

        // Destroying the screen and clearing the statics makes the next MainActivity start as a
        // fresh process would, with only stored data left.
        main.pause().stop().destroy();
        AppFlow.killProcess();
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue("GET /app/auth/me brings the avatar back", AppFlow.settle(10000,
                () -> again.get().account != null && url.equals(again.get().account.user.avatar)));
        assertEquals(url, AppFlow.openProfileTab(again.get()).avatarView.avatarUrl);
        String me = TestServer.exec("api " + name + " GET /app/sdk/users/lookup?username=" + name);
        // The lookup's JSON may escape slashes as \/, so they are unescaped before searching for
        // the URL.
        assertTrue(me, me.replace("\\/", "/").contains(url));
    }
}

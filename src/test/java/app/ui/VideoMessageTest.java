/*
 * Runs two video paths in one test. A video posted into the chat by the test server shows in
 * ConversationFragment's list as a row with its file name; clicking it records a start of the
 * player activity, which the test builds from that intent, checks it plays the intent's source,
 * then saves it through a long click and a dialog tap into MediaStoreStandIn's rows. Then a video
 * inserted into the media store is picked through the chat's plus menu and album choice, and the
 * test polls the server history until the peer sees it with the expected duration.
 */
package app.ui;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.melnobex.host.AppFlow;
import com.melnobex.host.MediaStoreStandIn;
import com.melnobex.host.MicrophoneStandIn;
import com.melnobex.host.R;
import com.melnobex.host.TestServer;
import com.melnobex.host.TranscoderStandIn;
import com.melnobex.sdk.ui.PopoVideoPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Video messages: a picked video is prepared (transcoded to .mp4, with progress), uploaded and sent; a received one
 * plays full screen and saves to the gallery. The codecs are TranscoderStandIn, the gallery MediaStoreStandIn.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TranscoderStandIn.class, instrumentedPackages = "androidx.media3.transformer")
public class VideoMessageTest {
    @Test
    public void videoPreparedAndSentAndAReceivedOnePlaysAndSaves() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Installed before anything touches the gallery, so both the later insert and the save
        // land in its ROWS map.
        MediaStoreStandIn.install();
        String[] users = MediaSteps.friends();
        File clip = new File(app.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), MicrophoneStandIn.m4a(3000));
        // The test server posts the file as a video message between the two friends; users[1] then
        // logs in and opens the chat with users[0].
        TestServer.exec("media " + users[0] + " " + users[1] + " video " + clip);
        AppFlow.logIn(users[1], "secret123");
        ConversationFragment chat = MediaSteps.openChat(users[0]);
        Activity activity = chat.requireActivity();

        // the console's video has no cover: its row shows the file (the video is never loaded as a picture) and plays
        View[] bubble = new View[1];
        // Assigning inside the condition keeps the last lookup, so the view found when the wait
        // ends is the one clicked.
        assertTrue(AppFlow.settle(10000, () -> (bubble[0] = ChatSteps.target(chat.messageList, clip.getName(), false)) != null));
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // earlier starts (a permission request of the main screen) are not this job's
        }
        bubble[0].performClick();
        // Earlier starts were drained above, so the next recorded intent is the one this click
        // produced.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(PopoVideoPlayerActivity.class.getName(), open.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<PopoVideoPlayerActivity> screen =
                Robolectric.buildActivity(PopoVideoPlayerActivity.class, open).setup();
        PopoVideoPlayerActivity player = screen.get();
        // The player has to be loaded with the VIDEO_SOURCE extra parsed as a Uri.
        assertEquals(Uri.parse(open.getStringExtra("com.melnobex.sdk.ui.extra.VIDEO_SOURCE")),
                player.player.getCurrentMediaItem().localConfiguration.uri);
        player.findViewById(2131362385).performLongClick();
        MediaSteps.tapInDialog(player.getString(R.string.video_save_to_album));
        // The save counts as done only when there is exactly one row and its is_pending column is
        // back to 0, the media store's mark that writing has ended.
        assertTrue(AppFlow.settle(10000, () -> MediaStoreStandIn.ROWS.size() == 1
                && Integer.valueOf(0).equals(MediaStoreStandIn.ROWS.values().iterator().next().getAsInteger("is_pending"))));
        // Saved videos go under the fixed relative path Movies/IM.
        assertEquals("Movies/IM", MediaStoreStandIn.ROWS.values().iterator().next().getAsString("relative_path"));
        // The player's lifecycle is ended before the send half of the test.
        screen.pause().stop().destroy();

        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        // A row with only a video mime type yields a content Uri to pick; 4000 ms of bytes are
        // then written to it.
        Uri picked = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        try (OutputStream out = app.getContentResolver().openOutputStream(picked)) {
            out.write(MicrophoneStandIn.m4a(4000));
        }
        chat.requireView().findViewById(R.id.chat_plus).performClick();
        MediaSteps.tap(chat.requireView(), chat.getString(R.string.avatar_choose_from_album));
        // A short settle lets the menu's dialog appear before the second tap on the same label.
        AppFlow.settle(300);
        MediaSteps.tapInDialog(chat.getString(R.string.avatar_choose_from_album));
        MediaSteps.pick(activity, picked);
        JSONObject[] sent = new JSONObject[1];
        assertTrue(AppFlow.settle(15000, () -> (sent[0] = lastVideo(users)) != null));
        // The 4000 passed to m4a comes back as the sent message's duration_ms.
        assertEquals(4000, sent[0].getJSONObject("media").getLong("duration_ms"));
    }

    /** The last video message the app's user sent, as the peer sees it, or null. */
    private static JSONObject lastVideo(String[] users) {
        try {
            // The loop keeps overwriting me, so the last matching message in history order wins,
            // and null is returned when none matches.
            JSONObject me = null;
            JSONArray messages = new JSONObject(MediaSteps.history(users[0], users[1])).getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                // A video counts only when its sender's username differs from users[0], so it came
                // from the app's side.
                if ("video".equals(m.optString("type")) && !m.getJSONObject("sender").optString("username").equals(users[0])) me = m;
            }
            return me;
        } catch (Exception e) {
            // Wrapped unchecked so the method can be called inside the settle condition lambda.
            throw new RuntimeException(e);
        }
    }
}

/*
 * Picks a video through the chat's plus menu twice, once with a slowed transcode and once with a
 * failing one, reading ConversationFragment's state for the outgoing message. The first pick has
 * to report progress above 0 and at most 25 while preparing, then arrive on the server as one
 * video. The second, with TranscoderStandIn.fail set, has to leave one failed outgoing video,
 * bring the work directory's listing back to what it was before, and add nothing on the server.
 */
package app.ui;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.melnobex.host.AppFlow;
import com.melnobex.host.MediaStoreStandIn;
import com.melnobex.host.MicrophoneStandIn;
import com.melnobex.host.R;
import com.melnobex.host.TranscoderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;

import app.chat2.MessageType;
import app.chat2.OutgoingMessage;
import app.chat2.SearchSnapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Video preparation rules: while the transcode runs the outgoing message shows progress within the preparation
 * quarter; a failed transcode fails the message, drops its work dir and sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TranscoderStandIn.class, instrumentedPackages = "androidx.media3.transformer")
public class VideoPreparationTest {
    @Test
    public void preparationReportsProgressAndAFailedTranscodeFailsTheMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaStoreStandIn.install();
        // A 2000 ms transcode delay keeps the message in the preparing state long enough for
        // progress to be observed.
        TranscoderStandIn.delayMs = 2000;
        String[] users = MediaSteps.friends();
        AppFlow.logIn(users[1], "secret123");
        ConversationFragment chat = MediaSteps.openChat(users[0]);

        pickVideo(chat, app);
        int[] progress = new int[1];
        // Progress is read only while the message is flagged preparing; 0 means none has been seen
        // yet.
        assertTrue(AppFlow.settle(5000, () -> (progress[0] = preparing(chat.state)) > 0));
        // 25 is the top of the preparation quarter of the whole progress range.
        assertTrue(progress[0] <= 25);
        assertTrue(AppFlow.settle(15000, () -> MediaSteps.count(users[0], users[1], "video") == 1));

        File work = new File(app.getCacheDir(), "popo-video-send");
        // The listing after the first send is the baseline that the failed job's cleanup has to
        // restore.
        java.util.List<String> before = java.util.Arrays.asList(work.list());
        TranscoderStandIn.fail = true;
        pickVideo(chat, app);
        assertTrue(AppFlow.settle(10000, () -> failed(chat.state) == 1));
        assertTrue("the failed job's work dir is dropped", AppFlow.settle(2000, () -> before.equals(java.util.Arrays.asList(work.list()))));
        // Still one video on the server: the failed job sent nothing.
        assertEquals(1, MediaSteps.count(users[0], users[1], "video"));
    }

    private static void pickVideo(ConversationFragment chat, Application app) throws Exception {
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        Uri picked = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        try (OutputStream out = app.getContentResolver().openOutputStream(picked)) {
            // Each pick writes 2000 ms of m4a bytes as the video's content.
            out.write(MicrophoneStandIn.m4a(2000));
        }
        chat.requireView().findViewById(R.id.chat_plus).performClick();
        MediaSteps.tap(chat.requireView(), chat.getString(R.string.avatar_choose_from_album));
        AppFlow.settle(300);
        MediaSteps.tapInDialog(chat.getString(R.string.avatar_choose_from_album));
        MediaSteps.pick(chat.requireActivity(), picked);
    }

    /** The progress of the video being prepared, or 0. */
    private static int preparing(SearchSnapshot state) {
        // No state or no snapshot yet reads as no progress.
        if (state == null || state.snapshot == null) return 0;
        for (OutgoingMessage m : state.snapshot.outgoing) {
            // Returns the uploadProgress of the first outgoing video still flagged preparing.
            if (m.message.type == MessageType.VIDEO && m.message.preparing) return m.uploadProgress;
        }
        return 0;
    }

    /** Outgoing videos that failed. */
    private static int failed(SearchSnapshot state) {
        int n = 0;
        if (state == null || state.snapshot == null) return 0;
        for (OutgoingMessage m : state.snapshot.outgoing) {
            // Statuses 1 and 3 are excluded; any other status of an outgoing video is counted as
            // failed.
            if (m.message.type == MessageType.VIDEO && m.status != 1 && m.status != 3) n++;
        }
        return n;
    }
}

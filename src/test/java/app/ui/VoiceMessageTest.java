/*
 * Covers voice messages end to end and VoiceRecorder's own limits. The first test plays a received
 * voice bubble and checks audio focus, then records by dispatching touch events to the record
 * button: down, hold and up sends a second voice message, while down, a 60 dp upward move and up
 * cancels one. The second test drives VoiceRecorder directly: a scope with a parent path is
 * refused, a press shorter than MIN_DURATION_MS yields nothing and deletes its file, and a
 * recording past the 60 s cap reports exactly that cap.
 */
package app.ui;

import android.Manifest;
import android.app.Application;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.melnobex.host.AppFlow;
import com.melnobex.host.MicrophoneStandIn;
import com.melnobex.host.R;
import com.melnobex.host.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;

import app.dispatch.VoiceRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Voice messages: recorded by holding the record button (slide up to cancel) and sent; a received one plays with
 * audio focus. The microphone is MicrophoneStandIn; Robolectric's MediaPlayer plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MicrophoneStandIn.class)
public class VoiceMessageTest {
    @Test
    public void voiceHeldAndSentAndAReceivedOnePlays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every media source reports 2500 ms and no preparation delay to Robolectric's
        // MediaPlayer, so playback can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
        String[] users = MediaSteps.friends();
        File voice = new File(app.getCacheDir(), "hello.m4a");
        Files.write(voice.toPath(), MicrophoneStandIn.m4a(2500));
        TestServer.exec("media " + users[0] + " " + users[1] + " voice " + voice);
        AppFlow.logIn(users[1], "secret123");
        ConversationFragment chat = MediaSteps.openChat(users[0]);

        View[] bubble = new View[1];
        assertTrue(AppFlow.settle(10000, () -> (bubble[0] = MediaSteps.find(chat.messageList, v -> v instanceof VoiceMessageView)) != null));
        while (!bubble[0].isClickable()) bubble[0] = (View) bubble[0].getParent();
        bubble[0].performClick();
        assertTrue(AppFlow.settle(10000, () -> chat.messageAdapter.activeId != null));
        assertTrue(chat.audioPlayer.player.isPlaying());
        // Playback asks for transient audio focus, not permanent focus.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                shadowOf((AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE)).getLastAudioFocusRequest().durationHint);

        chat.voiceButton.performClick();
        AppFlow.settle(200, () -> chat.voiceMode);
        press(chat.recordButton, MotionEvent.ACTION_DOWN, 600);
        assertNotNull(chat.voiceRecorder.mediaRecorder);
        // The recorder is capped at 60000 ms, the limit passed by the chat.
        assertEquals(60000, ((MicrophoneStandIn) org.robolectric.shadow.api.Shadow.extract(chat.voiceRecorder.mediaRecorder)).getMaxDuration());
        AppFlow.settle(1300);
        press(chat.recordButton, MotionEvent.ACTION_UP, 600);
        // Two voice messages: the received one plus the one just recorded.
        assertTrue(AppFlow.settle(15000, () -> MediaSteps.count(users[0], users[1], "voice") == 2));

        press(chat.recordButton, MotionEvent.ACTION_DOWN, 600);
        AppFlow.settle(1300);
        // Moving from y 600 to 600 minus 60 dp is an upward slide of 60 dp, which switches the
        // hint to the cancel text.
        press(chat.recordButton, MotionEvent.ACTION_MOVE, 600 - chat.dpToPx(60));
        assertEquals(chat.getString(R.string.recording_cancel_hint), chat.recordingHint.getText().toString());
        press(chat.recordButton, MotionEvent.ACTION_UP, 600 - chat.dpToPx(60));
        // Releasing after the slide drops the recorder at once, and after 1.5 s the count is still
        // 2.
        assertNull(chat.voiceRecorder.mediaRecorder);
        AppFlow.settle(1500);
        assertEquals(2, MediaSteps.count(users[0], users[1], "voice"));
    }

    @Test
    public void recordingStopsAtTheServerLimitDropsShortPressesAndRefusesABadScope() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VoiceRecorder recorder = new VoiceRecorder();
        try {
            // A scope of ../other climbs out of the voice folder; start throws ProtocolException
            // before any MediaRecorder is created.
            recorder.start(app, "../other", 60000);
            throw new AssertionError("a scope outside the voice folder was taken");
        } catch (app.chat2.ProtocolException expected) {
            assertNull(recorder.mediaRecorder);
        }
        recorder.start(app, "scope1", 60000);
        assertEquals(60000, ((MicrophoneStandIn) org.robolectric.shadow.api.Shadow.extract(recorder.mediaRecorder)).getMaxDuration());
        File file = recorder.outputFile;
        // Under Robolectric SystemClock.sleep advances the clock without blocking; 200 ms short of
        // MIN_DURATION_MS, stop returns null and the file is deleted.
        SystemClock.sleep(VoiceRecorder.MIN_DURATION_MS - 200);
        assertNull(recorder.stop());
        assertFalse(file.exists());
        recorder.start(app, "scope1", 60000);
        SystemClock.sleep(VoiceRecorder.MIN_DURATION_MS + 100);
        assertTrue(recorder.stop().durationMs >= VoiceRecorder.MIN_DURATION_MS);
        recorder.start(app, "scope1", 60000);
        // 61000 ms runs past the 60000 cap, and the reported duration is the cap, not the elapsed
        // time.
        SystemClock.sleep(61000);
        assertEquals(60000, recorder.stop().durationMs);
    }

    private static void press(View button, int action, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time share one timestamp; x is fixed at 10 and meta state is 0.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, y, 0));
    }
}

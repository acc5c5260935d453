package app.ui;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;

import app.chat2.CallState;

import java.io.IOException;

/**
 * Shared player for short sounds and rings. Only one raw resource plays at a time.
 */
public final class AudioPlayer {
    public static final AudioPlayer INSTANCE = new AudioPlayer();
    /**
     * Patterns begin with a 0 ms delay, then alternate on and off times in ms. Ring is 500 on, 500
     * off; short is two 180 ms pulses 120 ms apart.
     */
    public static final long[] RING_VIBRATION_PATTERN = {0L, 500L, 500L};
    public static final long[] SHORT_VIBRATION_PATTERN = {0L, 180L, 120L, 180L};

    public static final AudioAttributes SOUND_ATTRIBUTES =
            new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public MediaPlayer mediaPlayer;

    public AudioManager audioManager;

    public AudioFocusRequest focusRequest;

    public Vibrator vibrator;
    public boolean playing;
    public String currentSource;
    public CallState currentTarget;
    public boolean ringing;
    public boolean vibrating;

    /**
     * From API 26 focus is released only through the stored request, and only once. Older releases
     * abandon the listener-less request made in playRawResource.
     */
    public final void abandonFocus() {
        AudioManager manager = audioManager;
        if (manager == null) return;
        if (Build.VERSION.SDK_INT >= 26) {
            if (focusRequest != null) {
                manager.abandonAudioFocusRequest(focusRequest);
                focusRequest = null;
            }
        } else {
            manager.abandonAudioFocus(null);
        }
    }

    /**
     * Stops any current sound first, then asks for focus before preparing. If loading fails, the
     * player is released and focus is abandoned.
     */
    public final void playRawResource(Context context, int resId, boolean loop) {
        stopPlayer();
        AssetFileDescriptor descriptor = null;
        if (audioManager == null) {
            Object service = context.getSystemService("audio");
            if (service instanceof AudioManager) {
                audioManager = (AudioManager) service;
            }
        }
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT >= 26) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(SOUND_ATTRIBUTES)
                        .build();
                audioManager.requestAudioFocus(focusRequest);
            } else {
                // Stream 3 is STREAM_MUSIC and focus type 2 is AUDIOFOCUS_GAIN_TRANSIENT.
                audioManager.requestAudioFocus(null, 3, 2);
            }
        }
        try {
            descriptor = context.getResources().openRawResourceFd(resId);
            // Without a descriptor nothing plays, so focus is handed back at once.
            if (descriptor != null) {
                MediaPlayer player = new MediaPlayer();
                player.setAudioAttributes(SOUND_ATTRIBUTES);
                player.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength());
                player.setLooping(loop);
                player.setOnErrorListener(new PlaybackErrorListener(this));
                // Looping sounds get no completion listener; they run until stopped.
                if (!loop) {
                    player.setOnCompletionListener(
                            new PlaybackCompletionListener(this));
                }
                player.prepare();
                player.setVolume(1f, 1f);
                // Stored before start, so the catch path's stopPlayer also releases a player whose
                // start failed.
                mediaPlayer = player;
                player.start();
            } else {
                abandonFocus();
            }
        } catch (IOException | RuntimeException e) {
            stopPlayer();
            abandonFocus();
            playing = false;
        } finally {
            // The descriptor is closed on every path, including failure.
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Listeners are detached before stopping so the released player reports nothing. stop may
     * throw in states where it is not allowed; release always runs.
     */
    public final void stopPlayer() {
        MediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        if (player == null) return;
        player.setOnErrorListener(null);
        player.setOnCompletionListener(null);
        try {
            player.stop();
        } catch (IllegalStateException ignored) {
        }
        player.release();
    }

    /**
     * Cached after the first successful lookup. A null result is not cached, so the lookup repeats
     * next call.
     */
    public final Vibrator getVibrator(Context context) {
        if (vibrator == null) {
            Vibrator target;
            if (Build.VERSION.SDK_INT >= 31) {
                VibratorManager manager = context.getSystemService(
                        VibratorManager.class);
                target = manager == null
                        ? null : manager.getDefaultVibrator();
            } else if (Build.VERSION.SDK_INT >= 23) {
                target = context.getSystemService(Vibrator.class);
            } else {
                Object service = context.getSystemService("vibrator");
                target = service instanceof Vibrator
                        ? (Vibrator) service : null;
            }
            vibrator = target;
        }
        return vibrator;
    }
}

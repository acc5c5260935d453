package app.ui;

import android.media.AudioManager;

/**
 * Audio focus of voice playback: when another app takes the focus for good or for a while, the
 * clip stops (and the chat is told, as for a tap on the playing clip). Ducking keeps playing.
 */
public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final AudioPlayer2 player;

    public AudioFocusListener(AudioPlayer2 player) {
        this.player = player;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            player.stop(true);
        }
    }
}

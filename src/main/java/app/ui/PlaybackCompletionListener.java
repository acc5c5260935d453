/*
 * When a media player reaches the end of playback, tells the shared audio player to stop and then
 * to give up its audio focus, in that order.
 */
package app.ui;

import android.media.MediaPlayer;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final AudioPlayer audioPlayer;

    public PlaybackCompletionListener(AudioPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public final void onCompletion(MediaPlayer mediaPlayer) {
        AudioPlayer audioPlayer = this.audioPlayer;
        audioPlayer.stopPlayer();
        audioPlayer.abandonFocus();
    }
}

/*
 * Handles MediaPlayer errors by stopping the owning AudioPlayer, abandoning its audio focus and
 * marking it not playing.
 */
package app.ui;

import android.media.MediaPlayer;

public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
  public final AudioPlayer owner;

  public PlaybackErrorListener(AudioPlayer owner) { this.owner = owner; }

  @Override
  public final boolean onError(MediaPlayer mp, int what, int extra) {
    owner.stopPlayer();
    owner.abandonFocus();
    owner.playing = false;
    // Returning true marks the error as handled, so MediaPlayer does not also call its
    // OnCompletionListener.
    return true;
  }
}

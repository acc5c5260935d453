/*
 * Starts voice playback once a MediaPlayer has finished preparing, provided the request is still
 * the controller's current one. A stale player, meaning one whose session id and source are no
 * longer current, is released without playing. Otherwise transient audio focus is requested; on
 * API 26 and above this goes through an AudioFocusRequest stored on the controller, and below that
 * through the older call. Playback starts only when focus is granted or when there is no
 * AudioManager, and the controller's listener is then told the source is playing.
 */
package app.ui;

import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

public final class PlaybackPreparedListener implements MediaPlayer.OnPreparedListener {
    public final AudioPlayer2 controller;
    public final String source;
    public final int sessionId;

    public PlaybackPreparedListener(AudioPlayer2 controller, int sessionId, String source) {
        this.controller = controller;
        this.sessionId = sessionId;
        this.source = source;
    }

    @Override
    public final void onPrepared(MediaPlayer player) {
        AudioPlayer2 ctrl = controller;
        int id = sessionId;
        String src = source;
        // Checking the session id and source here keeps a player that finished preparing late from
        // playing over a newer request.
        if (!ctrl.isCurrent(id, src)) { player.release(); return; }
        AudioManager am = ctrl.audioManager;
        if (am != null) {
            int focus;
            if (Build.VERSION.SDK_INT >= 26) {
                AudioFocusListener l = ctrl.focusListener;
                AudioFocusRequest.Builder b = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(AudioPlayer2.VOICE_ATTRIBUTES).setOnAudioFocusChangeListener(l);
                ctrl.audioFocusRequest = b.build();
                // The built request is kept on the controller so the same request object stays
                // reachable after this call.
                focus = am.requestAudioFocus(ctrl.audioFocusRequest);
            } else {
                focus = am.requestAudioFocus(ctrl.focusListener, 3, 2);
            }
            // Any result other than 1 reports a failure with code 4 for this session and leaves
            // the player unstarted.
            if (focus != 1) { ctrl.fail(id, 4, src); return; }
        }
        // With no AudioManager, focus is skipped and playback starts directly.
        player.start();
        ctrl.listener.updateSelection(2, src);
    }
}

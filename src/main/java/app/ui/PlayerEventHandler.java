/*
 * Media3 player listener whose callbacks act only when kind is 0, treating owner as the video
 * player activity and helper as its ExoPlayer. It copies the playback position and play-when-ready
 * into the activity's saved playback state, and switches the controls layout, overlay and
 * controller on ready, end and error. An error sets the activity's suspended flag, which keeps
 * later play-when-ready changes out of the saved state until the player is ready again.
 */
package app.ui;

import android.view.View;

import com.melnobex.sdk.ui.PopoVideoPlayerActivity;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import app.playback.SavedPlayback;

public final class PlayerEventHandler implements Player.Listener {
    public final int kind;
    public final Object owner;
    public final Object helper;

    public PlayerEventHandler(Object owner, int kind, Object helper) {
        this.kind = kind;
        this.owner = owner;
        this.helper = helper;
    }

    @Override public final void onPositionDiscontinuity(Player.PositionInfo old, Player.PositionInfo latest, int display) {
        if (kind == 0) {
            // Only seek discontinuities (Media3 reasons 1 and 2) update the saved position,
            // clamped so a negative position is stored as 0.
            if (display == 1 || display == 2) {
                SavedPlayback state = ((PopoVideoPlayerActivity) owner).playbackState;
                state.positionMs = Math.max(0L, latest.positionMs);
            }
            return;
        }
    }

    @Override public final void onIsPlayingChanged(boolean s) {
        if (kind == 0) {
            ((PopoVideoPlayerActivity) owner).updatePlayOverlay();
            return;
        }
    }

    @Override public final void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        if (kind == 0) {
            PopoVideoPlayerActivity activity = (PopoVideoPlayerActivity) owner;
            // While suspended after an error, the false saved by onPlayerError is kept.
            if (!activity.suspended) {
                activity.playbackState.playWhenReady = playWhenReady;
            }
            activity.updatePlayOverlay();
            return;
        }
    }

    // 3: ready, 4: ended
    @Override public final void onPlaybackStateChanged(int playbackState) {
        if (kind == 0) {
            ExoPlayer player = (ExoPlayer) helper;
            PopoVideoPlayerActivity activity = (PopoVideoPlayerActivity) owner;
            // Ready ends suspension, saves the current position and hides the controls layout.
            if (playbackState == 3) {
                activity.suspended = false;
                activity.playbackState.positionMs = Math.max(0L, player.getCurrentPosition());
                activity.controlsLayout.setVisibility(View.GONE);
            } else if (playbackState == 4) {
                activity.playbackState.positionMs = Math.max(0L, player.getCurrentPosition());
                activity.playbackState.playWhenReady = false;
                activity.playerView.showController();
            }
            activity.updatePlayOverlay();
            return;
        }
    }

    @Override public final void onPlayerError(PlaybackException error) {
        if (kind == 0) {
            PopoVideoPlayerActivity activity = (PopoVideoPlayerActivity) owner;
            // Marks the activity suspended and stops saving play intent, then shows the controls
            // and controller with the play overlay hidden.
            activity.suspended = true;
            activity.playbackState.playWhenReady = false;
            activity.controlsLayout.setVisibility(View.VISIBLE);
            activity.playOverlay.setVisibility(View.GONE);
            activity.playerView.showController();
            return;
        }
    }

}

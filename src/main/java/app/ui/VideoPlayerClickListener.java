/*
 * Maps one click listener to one of four player-screen actions chosen by an integer: 0 closes the
 * activity, 1 and 2 both toggle playback, and any other value rebuilds the player so it starts
 * playing once ready.
 */
package app.ui;

import android.view.View;

import com.melnobex.sdk.ui.PopoVideoPlayerActivity;

public final class VideoPlayerClickListener implements View.OnClickListener {
    public final int action;
    public final PopoVideoPlayerActivity activity;

    public VideoPlayerClickListener(PopoVideoPlayerActivity popoVideoPlayerActivity, int i) {
        this.action = i;
        this.activity = popoVideoPlayerActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PopoVideoPlayerActivity popoVideoPlayerActivity = this.activity;
        switch (this.action) {
            case 0:
                int i = PopoVideoPlayerActivity.DEFAULT_INDEX;
                popoVideoPlayerActivity.finish();
                return;
            case 1:
                int i2 = PopoVideoPlayerActivity.DEFAULT_INDEX;
                popoVideoPlayerActivity.togglePlayback();
                return;
            case 2:
                int i3 = PopoVideoPlayerActivity.DEFAULT_INDEX;
                popoVideoPlayerActivity.togglePlayback();
                return;
            // Any action value above 2, or below 0, lands here and restarts the player.
            default:
                int i4 = PopoVideoPlayerActivity.DEFAULT_INDEX;
                // The player is released before play-when-ready is set and a new player is
                // created, so only one player exists at a time.
                popoVideoPlayerActivity.releasePlayer();
                // The flag is set on the activity's playback state between release and
                // re-creation, so it is in place before initPlayer runs.
                popoVideoPlayerActivity.playbackState.playWhenReady = true;
                popoVideoPlayerActivity.initPlayer();
                return;
        }
    }
}

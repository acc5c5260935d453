/*
 * Forwards playback completion to AudioPlayer2.fail with code 3, along with the item's id and url,
 * so the player knows which item ended.
 */
package app.ui;

import android.media.MediaPlayer;

public final class MediaCompletionListener implements MediaPlayer.OnCompletionListener {
    public final AudioPlayer2 host;
    public final int mediaId;
    public final String mediaUrl;

    public MediaCompletionListener(AudioPlayer2 host, int mediaId, String mediaUrl) {
        this.host = host;
        this.mediaId = mediaId;
        this.mediaUrl = mediaUrl;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        host.fail(mediaId, 3, mediaUrl);
    }
}

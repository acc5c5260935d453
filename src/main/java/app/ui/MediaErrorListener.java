/*
 * Forwards MediaPlayer errors to AudioPlayer2.fail with code 4, the item id and its url.
 */
package app.ui;

import android.media.MediaPlayer;

public final class MediaErrorListener implements MediaPlayer.OnErrorListener {
    public final AudioPlayer2 host;
    public final int mediaId;
    public final String mediaUrl;

    public MediaErrorListener(AudioPlayer2 host, int mediaId, String mediaUrl) {
        this.host = host;
        this.mediaId = mediaId;
        this.mediaUrl = mediaUrl;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        host.fail(mediaId, 4, mediaUrl);
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true;
    }
}

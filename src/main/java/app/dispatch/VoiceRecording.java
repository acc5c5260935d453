package app.dispatch;

import android.net.Uri;

/**
 * One finished voice recording, ready to send (ConversationSession.sendVoice): the AAC file, how
 * long it plays and its size.
 */
public final class VoiceRecording {
    public final Uri uri;
    public final long durationMs;
    public final long size;

    public VoiceRecording(Uri uri, long durationMs, long size) {
        this.uri = uri;
        this.durationMs = durationMs;
        this.size = size;
    }
}

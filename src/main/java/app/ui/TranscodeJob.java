package app.ui;

import android.content.Context;

import androidx.media3.transformer.Transformer;

import app.auth.HostApiClient;
import app.chat.ChatSessionHolder;

/**
 * Holds what the transcode callbacks need. transcoders is a one-slot array filled after this
 * object is made, so slot 0 may still be null.
 */
public final class TranscodeJob implements Transformer.Listener {
    public final ProgressTicker[] transcoders;
    public final HostApiClient request;
    public final Context context;
    public final ChatSessionHolder sourceFile;
    public final long startTime;

    public TranscodeJob(ProgressTicker[] progressTickerArray, HostApiClient request, Context context, ChatSessionHolder sourceFile, long startTime) {
        this.transcoders = progressTickerArray;
        this.request = request;
        this.context = context;
        this.sourceFile = sourceFile;
        this.startTime = startTime;
    }
}

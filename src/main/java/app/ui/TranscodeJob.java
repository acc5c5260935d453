package app.ui;

import android.content.Context;

import androidx.media3.transformer.Composition;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;

import app.auth.DispatchTask;
import app.auth.FocusChangeTask;
import app.auth.HostApiClient;
import app.chat2.ImFacade;
import app.chat2.MessageType;
import app.chat2.ProtocolException;

import java.io.File;

/**
 * Holds what the transcode callbacks need. transcoders is a one-slot array filled after this
 * object is made, so slot 0 may still be null.
 */
public final class TranscodeJob implements Transformer.Listener {
    public final ProgressTicker[] transcoders;
    public final HostApiClient request;
    public final Context context;
    public final MediaFiles sourceFile;
    public final long startTime;

    public TranscodeJob(ProgressTicker[] progressTickerArray, HostApiClient request, Context context, MediaFiles sourceFile, long startTime) {
        this.transcoders = progressTickerArray;
        this.request = request;
        this.context = context;
        this.sourceFile = sourceFile;
        this.startTime = startTime;
    }

    /** Stops the progress ticker (slot 0 is filled once the transformer exists). */
    public final void stopTicker() {
        ProgressTicker ticker = transcoders[0];
        if (ticker != null) {
            ticker.cancelled = true;
            FileUtils.mainHandler.removeCallbacks(ticker);
        }
    }

    /**
     * The transcoded file is ready: stamp its MP4 times, add a cover and hand it to the chat
     * (app.auth.DispatchTask kind 13) on the IO thread, within the video upload limit.
     */
    @Override
    public final void onCompleted(Composition composition, ExportResult exportResult) {
        stopTicker();
        long maxBytes;
        try {
            maxBytes = ImFacade.getMediaLimit(MessageType.VIDEO);
        } catch (ProtocolException e) {
            onFailed();
            return;
        }
        File output = sourceFile.third;
        MediaFiles files = new MediaFiles(output, sourceFile.second, output, sourceFile.fourth);
        FileUtils.ioExecutor.execute(new DispatchTask(files, request, maxBytes, context, 13));
    }

    /** The transcode failed: its files are dropped and the pending video message fails. */
    @Override
    public final void onError(Composition composition, ExportResult exportResult, ExportException exportException) {
        stopTicker();
        onFailed();
    }

    private void onFailed() {
        synchronized (FileUtils.lock) {
            FileUtils.deleteRecursively(sourceFile.second);
        }
        FileUtils.mainHandler.post(new FocusChangeTask(request, 2, 1));
    }
}

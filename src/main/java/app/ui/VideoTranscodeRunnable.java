/*
 * Prepares a picked video for sending and transcodes it with a media3 Transformer. It first checks
 * that the fragment still shows the same session and can send. It then registers the video message
 * once and scales and limits the frame rate. TranscodeJob gets the export result, and a
 * ProgressTicker posted on the main handler reports progress.
 */
package app.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.FrameDropEffect;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.Transformer;

import app.auth.HostApiClient;
import app.chat2.ConversationSession;
import app.chat2.ProtocolException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public final class VideoTranscodeRunnable implements Runnable {
    public final HostApiClient request;
    public final MediaFiles sourceFile;
    public final Uri sourceUri;
    public final Context context;
    public final Uri outputUri;
    public final Dimens videoSpec;
    public final long timeMillis;

    public VideoTranscodeRunnable(HostApiClient request, MediaFiles sourceFile,
                           Uri sourceUri, Context context,
                           Uri outputUri, Dimens videoSpec,
                           long timeMillis) {
        this.request = request;
        this.sourceFile = sourceFile;
        this.sourceUri = sourceUri;
        this.context = context;
        this.outputUri = outputUri;
        this.videoSpec = videoSpec;
        this.timeMillis = timeMillis;
    }

    @Override
    public final void run() {
        HostApiClient request = this.request;
        MediaFiles sourceFile = this.sourceFile;
        Uri videoUri = this.sourceUri;
        Context context = this.context;
        Uri outputUri = this.outputUri;
        Dimens videoSpec = this.videoSpec;
        long timeMillis = this.timeMillis;

        boolean result = true;
        try {
            ConversationFragment fragment = (ConversationFragment) request.handler;
            String fileName = ((File) sourceFile.third).getName();
            // The run is dropped if the fragment has moved to another session or may no longer
            // send. A RuntimeException, such as a failed cast, is handled the same way.
            if (fragment.session != request.baseUrl || !fragment.canSend) {
                result = false;
            } else if (((String[]) request.prefs)[0] == null) {
                try {
                    ((String[]) request.prefs)[0] = ((ConversationSession) request.baseUrl).prepareVideo(
                            (Uri) request.executor,
                            fileName,
                            request.generation,
                            videoUri);
                    fragment.closePanels();
                    fragment.scrollToLatestMessage(true);
                } catch (ProtocolException e) {
                    // A prepare error is shown as a toast, and the work files are removed below.
                    fragment.showToastRes(ConversationFragment.errorMessageRes(e));
                    result = false;
                }
            }
        } catch (RuntimeException ignored) {
            result = false;
        }

        Handler mainHandler = FileUtils.mainHandler;
        // On any failure, the work directory in second is deleted under the file lock and nothing
        // is transcoded.
        if (!result) {
            synchronized (FileUtils.lock) {
                FileUtils.deleteRecursively((File) sourceFile.second);
            }
            return;
        }

        ArrayList effects = new ArrayList();
        int fittedHeight = 0;
        int srcWidth = videoSpec.columns;
        int srcHeight;
        // The longer side is capped at 1920 and the shorter at 1080, and videos are never scaled
        // up. For 3840x2160, sf = min(1920/3840, 1080/2160) = 0.5, so the height becomes 1080.
        // Unknown sizes below 1 skip scaling.
        if (srcWidth >= 1 && (srcHeight = videoSpec.rows) >= 1) {
            int maxSide = srcWidth >= srcHeight ? 1920 : 1080;
            int maxShortSide = srcWidth < srcHeight ? 1920 : 1080;
            float sf = Math.min(1.0F,
                    Math.min((float) maxSide / (float) srcWidth,
                            (float) maxShortSide / (float) srcHeight));
            if (sf < 1.0F) {
                // The height is made even and kept at least 2, so a rounded 721 becomes 720.
                fittedHeight = Math.max(2, Math.round((float) srcHeight * sf));
                if (fittedHeight % 2 != 0) {
                    --fittedHeight;
                }
            }
        }
        if (fittedHeight > 0) {
            // Only the height is set, and Presentation keeps the aspect ratio.
            effects.add(Presentation.createForHeight(fittedHeight));
        }

        float currentFrameRate = videoSpec.spacing;
        if (currentFrameRate > 30.0F) {
            // Frames are dropped down to 30 fps.
            effects.add(FrameDropEffect.createSimpleFrameDropEffect(currentFrameRate, 30.0F));
        }

        // The holder lets TranscodeJob stop a ticker that is created only after the transformer is
        // built.
        ProgressTicker[] progressTickerHolder = new ProgressTicker[1];

        TranscodeJob componentListener2 = new TranscodeJob(progressTickerHolder, request, context, sourceFile, timeMillis);
        // H.264 video with AAC audio; the job is the transformer's listener.
        Transformer transmuxer = new Transformer.Builder(context)
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .addListener(componentListener2)
                .build();
        ProgressTicker progressTicker = new ProgressTicker(transmuxer, request);
        progressTickerHolder[0] = progressTicker;

        try {
            EditedMediaItem item = new EditedMediaItem.Builder(MediaItem.fromUri(outputUri))
                    .setEffects(new Effects(Collections.emptyList(), effects))
                    .build();
            // The export writes to third, the same file whose name was given to prepareVideo.
            transmuxer.start(item, ((File) sourceFile.third).getAbsolutePath());
            // Progress polling starts 250 ms after the export begins.
            mainHandler.postDelayed(progressTicker, 250L);
        } catch (RuntimeException ignored) {
            // If the start fails, the ticker is stopped, the files are deleted under the lock, and
            // the request is given a null result with code 2.
            progressTicker.cancelled = true;
            mainHandler.removeCallbacks(progressTicker);
            FileUtils.deleteFileLocked(sourceFile);
            request.handlePermissionResult(null, 2);
        }
    }
}

package app.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.effect.DefaultVideoFrameProcessor$Factory$Builder;

import app.auth.HostApiClient;
import app.camera.selector.ListenerNotifier;
import app.camera.selector.OutputFormat;
import app.camera.selector.Transcoder;
import app.chat.ChatSessionHolder;
import app.chat2.ConversationSession;
import app.chat2.ProtocolException;
import app.collect.FrozenArrayList;
import app.collect.FrozenCollection;
import app.collect.FrozenList;
import app.media.codec.CodecFactory;
import app.media.common.MediaInput;
import app.media.common.MimeTypeUtil;
import app.media.effect.FrameProcessorFactory;
import app.media.effect.FrameRateEffect;
import app.media.effect.ScaleEffect;
import app.media.util.CallbackSet;
import app.media.util.Checks;
import app.media.util.InflateUtil;
import app.media.util.SystemTime;
import app.util.MimeTypeTable;

import java.io.File;
import java.util.ArrayList;

/**
 * Prepares a picked video for sending, then transcodes it to H.264 video with AAC audio, scaled to
 * fit 1920 by 1080 in either orientation.
 */
public final class VideoTranscodeRunnable implements Runnable {
    public final HostApiClient request;
    public final ChatSessionHolder sourceFile;
    public final Uri sourceUri;
    public final Context context;
    public final Uri outputUri;
    public final Dimens videoSpec;
    public final long timeMillis;

    public VideoTranscodeRunnable(HostApiClient request, ChatSessionHolder sourceFile,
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
        ChatSessionHolder sourceFile = this.sourceFile;
        Uri videoUri = this.sourceUri;
        Context context = this.context;
        Uri outputUri = this.outputUri;
        Dimens videoSpec = this.videoSpec;
        long timeMillis = this.timeMillis;

        boolean result = true;
        try {
            ConversationFragment fragment = (ConversationFragment) request.handler;
            String fileName = ((File) sourceFile.third).getName();
            // The send is dropped if the fragment has switched session since the request was made,
            // or can no longer send.
            if (fragment.session != request.origin || !fragment.canSend) {
                result = false;
            } else if (((String[]) request.prefs)[0] == null) {
                try {
                    ((String[]) request.prefs)[0] = ((ConversationSession) request.origin).prepareVideo(
                            (Uri) request.executor,
                            fileName,
                            request.generation,
                            videoUri);
                    fragment.closePanels();
                    fragment.scrollToLatestMessage(true);
                } catch (ProtocolException e) {
                    fragment.showToastRes(ConversationFragment.errorMessageRes(e));
                    result = false;
                }
            }
        } catch (RuntimeException ignored) {
            result = false;
        }

        Handler mainHandler = FileUtils.mainHandler;
        // On refusal the files at sourceFile.second are deleted under FileUtils.lock and no
        // transcoding starts.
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
        // Unknown dimensions (below 1) skip scaling entirely.
        if (srcWidth >= 1 && (srcHeight = videoSpec.rows) >= 1) {
            // Landscape sources are bounded to 1920 wide by 1080 high, and portrait ones to 1080
            // by 1920. The factor is capped at 1, so video is never enlarged.
            int maxSide = srcWidth >= srcHeight ? 1920 : 1080;
            int maxShortSide = srcWidth < srcHeight ? 1920 : 1080;
            float sf = Math.min(1.0F,
                    Math.min((float) maxSide / (float) srcWidth,
                            (float) maxShortSide / (float) srcHeight));
            if (sf < 1.0F) {
                // For example, 3840×2160 gives factor 0.5 and height 1080, while 1000×3000 gives
                // min(1.08, 0.64) = 0.64 and height 1920. Height is at least 2 and is rounded down
                // to even.
                fittedHeight = Math.max(2, Math.round((float) srcHeight * sf));
                if (fittedHeight % 2 != 0) {
                    --fittedHeight;
                }
            }
        }
        if (fittedHeight > 0) {
            effects.add(new ScaleEffect(-1, fittedHeight));
        }

        float currentFrameRate = videoSpec.spacing;
        // The frame-rate effect is added only for sources above 30 fps.
        if (currentFrameRate > 30.0F) {
            effects.add(new FrameRateEffect(currentFrameRate));
        }

        String requestedVideoMimeType = MimeTypeUtil.normalize("video/avc");
        Checks.checkArgument("Not a video MIME type: " + requestedVideoMimeType,
                requestedVideoMimeType == null || MimeTypeUtil.isVideo(requestedVideoMimeType));
        String requestedAudioMimeType = MimeTypeUtil.normalize("audio/mp4a-latm");
        Checks.checkArgument("Not an audio MIME type: " + requestedAudioMimeType,
                requestedAudioMimeType == null || MimeTypeUtil.isAudio(requestedAudioMimeType));

        OutputFormat transmuxerFormat = new OutputFormat(-1, 2, requestedAudioMimeType, requestedVideoMimeType);

        // This one-slot holder lets TranscodeJob, built before the transcoder, reach the
        // ProgressTicker, which can only be made once the transcoder exists.
        ProgressTicker[] progressTickerHolder = new ProgressTicker[1];

        Context appContext = context.getApplicationContext();
        FrozenArrayList decoderFactory = FrozenList.DEFAULT;
        FrozenCollection encoderFactory = FrozenCollection.DEFAULT;
        MimeTypeTable muxerFactory = new MimeTypeTable(7);
        FrameProcessorFactory videoFrameProcessorFactory = new DefaultVideoFrameProcessor$Factory$Builder().build();
        CodecFactory debugViewProvider = new CodecFactory(appContext, 2);
        ListenerRegistry componentListener = new ListenerRegistry(13);
        int supportedOutputApis = InflateUtil.apiLevel;
        // Falls back to the main looper when this thread has none.
        Looper looper = Looper.myLooper();
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        SystemTime clock = SystemTime.DEFAULT;
        ListenerNotifier nextFrameInfoManager = new ListenerNotifier();
        CallbackSet handlerWrapper = new CallbackSet(looper, clock, nextFrameInfoManager);
        FrozenList composition = FrozenList.copyOf(effects);
        TranscodeJob componentListener2 = new TranscodeJob(progressTickerHolder, request, context, sourceFile, timeMillis);
        handlerWrapper.add(componentListener2);

        OutputFormat transmuxerFormat2 = transmuxerFormat
                .buildUpon()
                .build();
        String requestedAudioMimeType2 = transmuxerFormat2.audioMimeType;
        // Each requested sample type must be in the muxer table's supported list, or checkState
        // throws before a transcoder is made.
        if (requestedAudioMimeType2 != null) {
            int trackType = MimeTypeUtil.trackTypeOf(requestedAudioMimeType2);
            boolean contains = ((MimeTypeTable) componentListener.mimeTable).supportedTypes(trackType)
                    .contains(requestedAudioMimeType2);
            Checks.checkState("Unsupported sample MIME type ".concat(requestedAudioMimeType2), contains);
        }
        String requestedVideoMimeType2 = transmuxerFormat2.videoMimeType;
        if (requestedVideoMimeType2 != null) {
            int trackType = MimeTypeUtil.trackTypeOf(requestedVideoMimeType2);
            boolean contains = ((MimeTypeTable) componentListener.mimeTable).supportedTypes(trackType)
                    .contains(requestedVideoMimeType2);
            Checks.checkState("Unsupported sample MIME type ".concat(requestedVideoMimeType2), contains);
        }
        Transcoder transmuxer = new Transcoder(
                appContext,
                transmuxerFormat2,
                encoderFactory,
                composition,
                handlerWrapper,
                muxerFactory,
                videoFrameProcessorFactory,
                debugViewProvider,
                componentListener,
                looper
        );
        ProgressTicker progressTicker = new ProgressTicker(transmuxer, request);
        progressTickerHolder[0] = progressTicker;

        try {
            transmuxer.start(MediaInput.fromUri(outputUri), ((File) sourceFile.third).getAbsolutePath());
            // The first progress tick runs 250 ms after start, on the main handler.
            mainHandler.postDelayed(progressTicker, 250L);
        } catch (RuntimeException ignored) {
            // If start throws, the ticker is stopped and unscheduled, the source file is deleted,
            // and the request gets a null result with code 2.
            progressTicker.cancelled = true;
            mainHandler.removeCallbacks(progressTicker);
            FileUtils.deleteFileLocked(sourceFile);
            request.handlePermissionResult(null, 2);
        }
    }
}

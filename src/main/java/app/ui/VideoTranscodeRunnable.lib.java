// Library-only parts of app.ui.VideoTranscodeRunnable (media3-transformer Transformer.Builder.build() and Transformer constructor internals, media3-effect Presentation/FrameDropEffect and media3-common MediaItem under inlined names, inlined in run()),
// moved out of the build: the real media3-transformer / media3-effect / media3-common jars hold this code. Lines kept verbatim from the first commit.

// first-commit lines 6-6: import used only by the inlined looper choice
import android.os.Looper;

// first-commit lines 8-8: DefaultVideoFrameProcessor.Factory.Builder import, used only by the inlined Builder defaults
import androidx.media3.effect.DefaultVideoFrameProcessor$Factory$Builder;

// first-commit lines 11-13: imports of TransformationRequest, Transformer and its listener notifier under inlined names
import app.camera.selector.ListenerNotifier;
import app.camera.selector.OutputFormat;
import app.camera.selector.Transcoder;

// first-commit lines 17-30: imports of the inlined media3 types (ImmutableList, codec/muxer factories, MediaItem, MimeTypes, effects, ListenerSet, Assertions, Util, Clock)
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

// first-commit lines 131-131: Presentation.createForHeight under its inlined name
            effects.add(new ScaleEffect(-1, fittedHeight));

// first-commit lines 137-137: FrameDropEffect under its inlined name (constructed with the source rate only)
            effects.add(new FrameRateEffect(currentFrameRate));

// first-commit lines 140-148: Transformer.Builder.setVideoMimeType/setAudioMimeType checks and the TransformationRequest
        String requestedVideoMimeType = MimeTypeUtil.normalize("video/avc");
        Checks.checkArgument("Not a video MIME type: " + requestedVideoMimeType,
                requestedVideoMimeType == null || MimeTypeUtil.isVideo(requestedVideoMimeType));
        String requestedAudioMimeType = MimeTypeUtil.normalize("audio/mp4a-latm");
        Checks.checkArgument("Not an audio MIME type: " + requestedAudioMimeType,
                requestedAudioMimeType == null || MimeTypeUtil.isAudio(requestedAudioMimeType));

        OutputFormat transmuxerFormat = new OutputFormat(-1, 2, requestedAudioMimeType, requestedVideoMimeType);


// first-commit lines 153-169: Transformer.Builder(context) defaults: decoder/encoder/muxer/frame-processor factories, debug view, looper, clock, ListenerSet, effects list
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

// first-commit lines 171-203: Transformer.Builder.addListener and build(): muxer sample-MIME checks and the Transformer constructor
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

// first-commit lines 208-208: Transformer.start(MediaItem, path) under its inlined names
            transmuxer.start(MediaInput.fromUri(outputUri), ((File) sourceFile.third).getAbsolutePath());

// Library-only parts of app.dispatch.TaskDispatcher (media3 ProgressiveMediaPeriod/ExoPlayerImpl, camerax SurfaceProcessor/PreviewView, ResourcesCompat font callback, SequentialExecutor: attachSurfaceOutput() and run() cases 0-11),
// moved out of the build: the real media3-exoplayer / camera-core / camera-view / androidx.core jars hold this code. Lines kept verbatim from the first commit.

// first-commit lines 7-8: imports used only by the library cases
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;

// first-commit lines 14-15: imports used only by the library cases
import android.util.Size;
import android.view.Surface;

// first-commit lines 17-17: imports used only by the library cases
import androidx.camera.view.PreviewView;

// first-commit lines 41-41: imports used only by the library cases
import java.util.HashMap;

// first-commit lines 44-44: imports used only by the library cases
import java.util.concurrent.CopyOnWriteArrayList;

// first-commit lines 46-46: imports used only by the library cases
import java.util.concurrent.atomic.AtomicReference;

// first-commit lines 67-68: imports used only by the library cases
import analytics.AnalyticsDispatcher;
import analytics.EventTime;

// first-commit lines 71-72: imports used only by the library cases
import base.SerialExecutor;
import callbacks.ProcessorCallback;

// first-commit lines 74-100: imports used only by the library cases
import camera.SurfaceOutputEvent;
import camera.SurfaceRequest;
import effects.GlRenderer;
import effects.SurfaceOutput;
import effects.SurfaceProcessor;
import effects.SurfaceReleaseListener;
import events.CountersEvent;
import extractor.Timeline;
import extractor.UnseekableTimeline;
import function.ResultConsumer;
import graphics.TextureSurfaceHolder;
import graphics.TypefaceTarget;
import media.SourceType;
import playback.DecoderCounters;
import playback.PlayerComponentListener;
import playback.PlayerCore;
import playback.SourceTypeEvent;
import preview.PreviewSurfaceProvider;
import streaminfo.StreamMetadata;
import tasks.TaskQueue;
import util.Platform;
import util.Preconditions;
import video.VideoEventDispatcher;
import video.VideoOutput;
import video.VideoPipeline;
import viewfinder.SessionHandle;
import viewfinder.SurfaceViewer;

// first-commit lines 121-153: attachSurfaceOutput() (camera-core DefaultSurfaceProcessor)
    /**
     * Must run on the GL thread, which checkGlThread enforces. The listener is set and the closed
     * flag read under the output's lock, so a concurrent close either sees the listener or is
     * dispatched here.
     */
    private final void attachSurfaceOutput() {
        SurfaceProcessor processor = (SurfaceProcessor) target;
        SurfaceOutput output = (SurfaceOutput) payload;
        SerialExecutor executor = processor.glExecutor;
        ProcessorCallback closeCallback = new ProcessorCallback(processor, 1, output);
        boolean closed;
        synchronized (output.lock) {
            output.listenerExecutor = executor;
            output.closeListener = closeCallback;
            closed = output.closed;
        }
        // an output closed before the listener was set still gets its close event
        if (closed) {
            output.dispatchClose();
        }
        Surface surface = output.surface;
        GlRenderer renderer = processor.renderer;
        renderer.checkInitialized(true);
        renderer.checkGlThread();
        // An existing renderer entry for this surface is left untouched; only a new surface gets
        // the NO_OUTPUT_SURFACE placeholder.
        HashMap outputSurfaces = renderer.outputSurfaces;
        if (!outputSurfaces.containsKey(surface)) {
            outputSurfaces.put(surface, GlRenderer.NO_OUTPUT_SURFACE);
        }
        processor.outputSurfaces.put(output, surface);
    }


// first-commit lines 230-374: run(), cases 0-11
                case 0: {
                    TimelineHolder holder = (TimelineHolder) target;
                    StreamMetadata streamMetadata = holder.streamMetadata;
                    Timeline timeline = (Timeline) payload;
                    // -9223372036854775807L marks an unknown duration
                    holder.timeline = streamMetadata == null ? timeline
                            : new UnseekableTimeline(-9223372036854775807L);
                    // If the new timeline lost its duration but the holder already knew one, the
                    // wrapper keeps reporting the known value.
                    if (timeline.getDurationUs() == -9223372036854775807L
                            && holder.durationUs != -9223372036854775807L) {
                        Timeline current = holder.timeline;
                        holder.timeline = new DelegatingTimeline(holder, current);
                    }
                    holder.durationUs = holder.timeline.getDurationUs();
                    // Live means the length was never known and the incoming timeline has no
                    // duration either.
                    boolean live = false;
                    if (!holder.lengthKnown && timeline.getDurationUs() == -9223372036854775807L) {
                        live = true;
                    }
                    holder.live = live;
                    holder.dataType = live ? 7 : 1;
                    long durationUs = holder.durationUs;
                    boolean seekable = timeline.isSeekable();
                    boolean isLive = holder.live;
                    holder.listener.onSourceInfoRefreshed(durationUs, seekable, isLive);
                    if (!holder.prepared) {
                        holder.maybeFinishPrepare();
                    }
                    return;
                }
                case 1:
                    Preconditions.checkNotNull(((VideoPipeline) target).handle);
                    ((VideoOutput) payload).release();
                    return;
                case 2: {
                    VideoEventDispatcher dispatcher = (VideoEventDispatcher) target;
                    int sdkInt = Platform.SDK_INT;
                    PlayerCore player = dispatcher.componentListener.player;
                    SourceType sourceType = player.sourceType = (SourceType) payload;
                    SourceTypeEvent event = new SourceTypeEvent(sourceType);
                    player.listeners.sendEvent(25, event);
                    return;
                }
                case 3: {
                    VideoEventDispatcher dispatcher = (VideoEventDispatcher) target;
                    DecoderCounters counters = (DecoderCounters) payload;
                    // waits for pending writes to the counters
                    synchronized (counters) {
                    }
                    PlayerComponentListener componentListener = dispatcher.componentListener;
                    int sdkInt = Platform.SDK_INT;
                    AnalyticsDispatcher collector = componentListener.player.analytics;
                    EventTime eventTime = collector.createEventTime((PeriodId) collector.periodTracker.readingPeriod);
                    collector.sendEvent(eventTime, 1020, new CountersEvent(eventTime, counters, 17));
                    return;
                }
                case 4:
                    attachSurfaceOutput();
                    return;
                case 5: {
                    SurfaceProcessor processor = (SurfaceProcessor) target;
                    // Counted before the surface is created, so the count includes requests whose
                    // setup fails below.
                    processor.inputSurfaceCount++;
                    GlRenderer renderer = processor.renderer;
                    renderer.checkInitialized(true);
                    renderer.checkGlThread();
                    int textureId = renderer.textureId;
                    SurfaceTexture texture = new SurfaceTexture(textureId);
                    SurfaceRequest request = (SurfaceRequest) payload;
                    Size resolution = request.resolution;
                    // The texture buffer takes the requested resolution. For example, a 1920x1080
                    // request gives 1920x1080 buffers.
                    texture.setDefaultBufferSize(resolution.getWidth(), resolution.getHeight());
                    Surface surface = new Surface(texture);
                    SurfaceReleaseListener releaseListener = new SurfaceReleaseListener(processor, texture, surface);
                    request.provideSurface(surface, processor.glExecutor, releaseListener);
                    // Frame callbacks go to the processor on the GL handler, the same thread the
                    // renderer checks above.
                    texture.setOnFrameAvailableListener(processor, processor.glHandler);
                    return;
                }
                case 6: {
                    SurfaceOutput output = (SurfaceOutput) target;
                    ((ResultConsumer) ((AtomicReference) payload).get()).accept(new SurfaceOutputEvent(output));
                    return;
                }
                case 7: {
                    TextureSurfaceHolder holder = (TextureSurfaceHolder) target;
                    SurfaceTexture oldTexture = holder.surfaceTexture;
                    Surface oldSurface = holder.surface;
                    SurfaceTexture texture = (SurfaceTexture) payload;
                    // The old texture and surface are released only after every listener has
                    // switched to the new surface.
                    Surface surface = new Surface(texture);
                    holder.surfaceTexture = texture;
                    holder.surface = surface;
                    for (PlayerComponentListener componentListener
                            : (CopyOnWriteArrayList<PlayerComponentListener>) holder.listeners) {
                        componentListener.player.setOutputSurface(surface);
                    }
                    if (oldTexture != null) {
                        oldTexture.release();
                    }
                    if (oldSurface != null) {
                        oldSurface.release();
                    }
                    return;
                }
                case 8:
                    ((PreviewView) ((PreviewSurfaceProvider) target).previewView).k.q((SurfaceRequest) payload);
                    return;
                case 9: {
                    SurfaceViewer viewer = (SurfaceViewer) target;
                    // The pending request is cleared only if it is the one this task was made for.
                    // The session is closed either way.
                    SurfaceRequest current = viewer.surfaceRequest;
                    if (current != null && current == (SurfaceRequest) payload) {
                        viewer.surfaceRequest = null;
                        viewer.resolution = null;
                    }
                    SessionHandle session = viewer.session;
                    if (session != null) {
                        session.close();
                        viewer.session = null;
                    }
                    return;
                }
                case 10:
                    ((TypefaceTarget) target).applyTypeface((Typeface) payload);
                    return;
                case 11: {
                    Runnable task = (Runnable) payload;
                    TaskQueue queue = (TaskQueue) target;
                    // finally keeps the queue moving even when the task throws; the exception
                    // still propagates after scheduleNext.
                    try {
                        task.run();
                    } finally {
                        queue.scheduleNext();
                    }
                    return;
                }

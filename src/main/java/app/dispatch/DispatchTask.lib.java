// Library-only parts of app.dispatch.DispatchTask (media3 EventDispatcher/analytics/ListenerSet, camerax and camera2 callbacks, emoji2 font loader, fragment effects: run() cases 0-7, 24-28 and default),
// moved out of the build: the real media3 / camera-core / camera-camera2 / camera-view / emoji2 / fragment jars hold this code. Lines kept verbatim from the first commit.

// first-commit lines 9-9: imports used only by the library cases
import android.hardware.camera2.CameraCaptureSession;

// first-commit lines 17-22: imports used only by the library cases
import android.util.ArrayMap;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

// first-commit lines 36-36: imports used only by the library cases
import java.util.HashSet;

// first-commit lines 39-40: imports used only by the library cases
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

// first-commit lines 42-42: imports used only by the library cases
import app.analytics.EventCollector;

// first-commit lines 51-53: imports used only by the library cases
import app.camera.CameraHost;
import app.capture.CaptureController;
import app.capture.PendingCapture;

// first-commit lines 55-55: imports used only by the library cases
import app.chat.LoaderCallback;

// first-commit lines 76-100: imports used only by the library cases
import app.collect.ItemList;
import app.collect.ItemSequence;
import app.collect.ListBuilder;
import app.common.Interpolator;
import app.core.FormatInfo;
import app.core.PlaybackState;
import app.core.SampleData;
import app.core.TimelinePeriod;
import app.emoji.EmojiFontLoader;
import app.future.ResultSink;
import app.hardware.CaptureCallbacks;
import app.hardware.SessionCallbackAdapter;
import app.playback.PlayerComponents;
import app.playback.PlayerImpl;
import app.playback.PlayerListener;
import app.preview.CallbackRegistry;
import app.tasks.CaptureSessionTask;
import app.preview.SurfaceCallback;
import app.preview.SurfacePreview;
import app.render.ComponentHolder;
import app.render.FrameRenderer;
import app.render.ListCallback;
import app.render.ListController;
import app.render.ListEvent;
import app.render.ListUpdateTask;

// first-commit lines 103-109: imports used only by the library cases
import app.source.SourceEvent;
import app.source.SourceHolder;
import app.source.SourceListener;
import app.source.SourceState;
import app.state.StateListener;
import app.surface.CaptureConfig;
import app.surface.SurfaceSpec;

// first-commit lines 125-127: imports used only by the library cases
import app.ui.TypedDelegate;
import app.util.Checks;
import app.util.ListenerQueue;

// first-commit lines 165-269: run(), cases 0-7
        case 0: {
            ForwardList dispatcher = (ForwardList) this.first;
            int index = dispatcher.index;
            MaxLengthFilter binder = (MaxLengthFilter) this.second;
            MessageLongClickListener wrapped = (MessageLongClickListener) this.third;
            binder.onItem(index, dispatcher.key, wrapped);
            return;
        }
        case 1: {
            SourceState state = ((SourceHolder) this.first).state;
            Checks.checkNotNull(state);
            FormatInfo format = state.format;
            Checks.checkNotNull(format);
            SampleData sample = (SampleData) this.third;
            SourceEvent event = new SourceEvent(sample, format);
            ((SourceListener) this.second).onSourceEvent(event);
            return;
        }
        case 2: {
            if (((CaptureController) this.first).active) {
                ((Runnable) this.second).run();
            } else {
                ((Runnable) this.third).run();
            }
            return;
        }
        case 3: {
            CaptureConfig config = (CaptureConfig) this.second;
            ResultSink listener = (ResultSink) this.third;
            CaptureController controller = (CaptureController) this.first;
            try {
                controller.target.apply(config);
                listener.complete(null);
            } catch (RuntimeException ex) {
                listener.fail(ex);
            }
            return;
        }
        case 4: {
            ((ChatSessionHolder) this.first).handleEntry((PendingCapture) this.second, (Map.Entry) this.third);
            return;
        }
        case 5: {
            SurfaceCallback source = ((SurfacePreview) this.first).surfaceCallback;
            source.clearPending();
            boolean interruptedByCapture = source.interrupted;
            SurfaceSpec resource = (SurfaceSpec) this.second;
            // If a capture interrupted the wait, this request is not kept. Its resource is
            // released, its completer finishes with null, and the flag is cleared for the next
            // request.
            if (interruptedByCapture) {
                source.interrupted = false;
                resource.release();
                resource.completer.complete(null);
            } else {
                source.request = resource;
                source.sessionTask = (CaptureSessionTask) this.third;
                Size nextSurfaceSize = resource.resolution;
                source.targetSize = nextSurfaceSize;
                // surfaceReady is reset before the attach attempt, so a surface from an earlier
                // request is not treated as ready for this one.
                source.surfaceReady = false;
                if (!source.tryAttachSurface()) {
                    Interpolator.debug("SurfaceViewImpl", "Wait for new Surface creation.");
                    // When the surface cannot be attached yet, setting the fixed size to the
                    // requested resolution makes the view wait for a surface of that size.
                    source.preview.surfaceView.getHolder().setFixedSize(nextSurfaceSize.getWidth(), nextSurfaceSize.getHeight());
                }
            }
            return;
        }
        case 6: {
            EmojiFontLoader loader = (EmojiFontLoader) this.first;
            LoaderCallback loaderCallback = (LoaderCallback) this.second;
            ThreadPoolExecutor poolExecutor = (ThreadPoolExecutor) this.third;
            try {
                androidx.emoji2.text.g_2 config = Interpolator.createFontConfig(loader.context);
                if (config == null) {
                    throw new RuntimeException("EmojiCompat font provider not available on this device.");
                }
                androidx.emoji2.text.p_2 requests = (androidx.emoji2.text.p_2) config.b;
                synchronized (requests.d) {
                    // The executor is assigned under the requests' own lock, so other users of
                    // that object see the change consistently.
                    requests.f = poolExecutor;
                }
                ((androidx.emoji2.text.j_2) config.b).a(new androidx.emoji2.text.l_2(loaderCallback, poolExecutor));
            } catch (Throwable throwable) {
                // On any failure, including a missing font provider, the callback is told and the
                // pool is shut down.
                loaderCallback.onFailed(throwable);
                poolExecutor.shutdown();
            }
            return;
        }
        case 7: {
            ViewGroup container = (ViewGroup) this.first;
            View view = (View) this.second;
            androidx.fragment.app.f effect = (androidx.fragment.app.f) this.third;
            // The view transition is ended before the operation is told the effect has finished.
            container.endViewTransition(view);
            androidx.fragment.app.f0_2 operation = (androidx.fragment.app.f0_2) effect.c.c;
            operation.c(effect);
            return;
        }

// first-commit lines 655-721: run(), cases 24-28 and default
        case 24: {
            CallbackRegistry registry = ((CameraHost) this.first).callbackRegistry;
            HashSet listeners = (HashSet) registry.listeners;
            StateListener listener = (StateListener) this.third;
            // A listener is registered in both collections together: in the set, and in the map
            // with the executor it is called on.
            listeners.add(listener);
            ((ArrayMap) registry.executors).put(listener, (Executor) this.second);
            return;
        }
        case 25: {
            SessionCallbackAdapter camera2SessionCompat = (SessionCallbackAdapter) this.first;
            CameraCaptureSession session = (CameraCaptureSession) this.second;
            Surface inputSurface = (Surface) this.third;
            CaptureCallbacks.notifySurfacePrepared(camera2SessionCompat.callback, session, inputSurface);
            return;
        }
        case 26: {
            FrameRenderer renderer = (FrameRenderer) ((TypedDelegate) this.first).target;
            Bitmap frame = (Bitmap) this.second;
            renderer.render(frame, (FormatInfo) this.third);
            return;
        }
        case 27: {
            ListUpdateTask task = (ListUpdateTask) this.first;
            ItemList parser = ((ListBuilder) this.second).build();
            ListController controller = (ListController) task.host.controller;
            ListBuilder owner = (ListBuilder) controller.delegate.target;
            owner.addAll(parser);
            ListCallback callback = (ListCallback) this.third;
            // pending is cleared before the event is queued, and flush delivers the queued events
            // right away.
            controller.pending = null;
            ListEvent binder = new ListEvent(controller, callback);
            ListenerQueue queue = controller.listeners;
            queue.queueEvent(-1, binder);
            queue.flush();
            return;
        }
        case 28: {
            PlayerListener data = (PlayerListener) this.first;
            ItemList list = ((ListBuilder) this.second).build();
            EventCollector resources = data.collector;
            PlaybackState provider = resources.player;
            ForwardBatch tracker = resources.queueTracker;
            tracker.queue = ItemSequence.copyOf(list);
            // playing and reading change only when the new queue is non-empty. An empty list keeps
            // the earlier values.
            if (!list.isEmpty()) {
                tracker.playing = (PeriodKey) list.get(0);
                tracker.reading = (PeriodKey) this.third;
            }

            // current is looked up only when unset, and an existing value is kept.
            if (tracker.current == null) {
                tracker.current = ForwardBatch.findCurrent(provider, (ItemSequence) tracker.queue, (PeriodKey) tracker.playing, (TimelinePeriod) tracker.period);
            }

            tracker.update(((PlayerImpl) provider).getTimeline());
            return;
        }
        default: {
            EventCollector data = ((PlayerComponents) ((ComponentHolder) this.first).components).collector;
            Pair position = (Pair) this.second;
            MessageLongClickListener clickListener = (MessageLongClickListener) this.third;
            data.onPeriodEvent((Integer) position.first, (PeriodKey) position.second, clickListener);
        }

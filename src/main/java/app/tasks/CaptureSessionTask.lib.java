// Library-only parts of app.tasks.CaptureSessionTask (camera-camera2 CaptureSession.openCaptureSession and capture waits, camera-view PreviewView transform and surface-request callbacks, camera-core constructors),
// moved out of the build: the real camera-camera2 / camera-core / camera-view jars hold this code. Lines kept verbatim from the first commit.

// first-commit lines 3-11: imports used only by the library members
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.InputConfiguration;
import android.util.Size;
import android.view.Surface;

import androidx.camera.view.PreviewView;


// first-commit lines 13-13: imports used only by the library members
import java.util.Arrays;

// first-commit lines 15-15: imports used only by the library members
import java.util.HashMap;

// first-commit lines 22-22: imports used only by the library members
import java.util.concurrent.CancellationException;

// first-commit lines 24-27: imports used only by the library members
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

// first-commit lines 53-56: imports used only by the library members
import capture.CallbackAdapter;
import capture.CaptureState;
import capture.CompositeStateCallback;
import capture.DispatchRunnable;

// first-commit lines 58-61: imports used only by the library members
import capture.SessionBuilder;
import capture.SessionFactory;
import capture.SessionStateCallback;
import capture.StateCallbackAdapter;

// first-commit lines 64-66: imports used only by the library members
import compat.SizeHolder;
import compat.TransformInfo;
import compat.TransformListener;

// first-commit lines 68-79: imports used only by the library members
import core.CameraInfo;
import core.CaptureConfig;
import core.CaptureConfigBuilder;
import core.CaptureConfigItem;
import core.CaptureRequester;
import core.CaptureTimeoutTask;
import core.ConfigOption;
import core.DeferredSurface;
import core.OptionBundle;
import core.ReleaseEntry;
import core.SessionConfig;


// first-commit lines 80-85: imports used only by the library members
import concurrent.CallbackRunnable;
import concurrent.FutureChain;
import concurrent.ImmediateFuture;
import concurrent.ListFuture;
import concurrent.Releasable;


// first-commit lines 86-89: imports used only by the library members
import futures.CaptureStep;
import futures.PendingCapture;
import futures.ResultCallback;


// first-commit lines 90-91: imports used only by the library members
import app.image.TransitionSession;


// first-commit lines 92-92: imports used only by the library members
import util.Interpolator;

// first-commit lines 95-96: imports used only by the library members
import executor.CallbackExecutor;
import executor.ScheduledExecutor;

// first-commit lines 99-100: imports used only by the library members
import observe.StateRegistry;


// first-commit lines 105-107: imports used only by the library members
import camera.CaptureKeys;
import camera.CaptureOptions;


// first-commit lines 108-109: imports used only by the library members
import config.ReleaseTarget;


// first-commit lines 110-113: imports used only by the library members
import params.InputHandle;
import params.OutputConfig;
import params.SessionBatch;


// first-commit lines 114-115: imports used only by the library members
import async.CaptureResult;


// first-commit lines 117-117: class line naming the library interfaces CaptureStep, TransformListener, Releasable (now implements Fetcher only)
public final class CaptureSessionTask implements CaptureStep, TransformListener, Fetcher, Releasable {

// first-commit lines 121-340: CaptureSessionTask(TransitionSession, SessionHolder, CameraInfo) kind 2, scheduleCaptureWait, onSurfaceRequestCancelled, apply (CaptureSession.openCaptureSession)
    public CaptureSessionTask(TransitionSession session, SessionHolder holder, CameraInfo info) {
        this.kind = 2;
        this.source = session;
        this.target = holder;
        this.extra = info;
    }

    @Override
    public Object scheduleCaptureWait(PendingCapture pending) {
        // Kind 0 registers one dispatcher. Every other kind, including 8 from the three-argument
        // constructor, waits on all collected dispatchers.
        switch (kind) {
            case 0: {
                ((SessionHolder) target).getClass();
                CaptureRequester requester;
                CallbackDispatcher dispatcher = new CallbackDispatcher(pending, requester = (CaptureRequester) source);
                ((ArrayList) extra).add(dispatcher);
                requester.addListener(Interpolator.directExecutor(), dispatcher);
                return "waitForCaptureResult";
            }
            default: {
                ArrayList list3 = (ArrayList) extra;
                // The list is copied, so dispatchers added after this point are not part of this
                // wait.
                ListFuture dispatchList = new ListFuture(new ArrayList<>(list3), false, Interpolator.directExecutor());
                CallbackExecutor exec;
                CaptureTimeoutTask timeoutTask = new CaptureTimeoutTask(exec = (CallbackExecutor) source, dispatchList, pending, 0);
                TimeUnit unit = TimeUnit.MILLISECONDS;
                // Gives up waiting for the surfaces after five seconds.
                ScheduledFuture future = ((ScheduledExecutor) target).schedule(timeoutTask, 5000L, unit);
                CallbackAdapter adapter = new CallbackAdapter(15, dispatchList);
                ResultCallback cb = pending.cancellationFuture;
                // Cancellation is forwarded only when the pending capture has a cancellation
                // future.
                if (cb != null) cb.addListener(adapter, exec);
                // The completion callback gets the pending capture and the timeout future, so it
                // can act on the timer once the list finishes.
                StateRegistry completion = new StateRegistry(pending, 19, future);
                dispatchList.addListener(new CallbackRunnable(dispatchList, 0, completion), exec);
                return "surfaceList";
            }
        }
    }

    // Detaches the stream state observer once the surface request is cancelled.
    public void onSurfaceRequestCancelled() {
        // This method ignores kind. Fields must hold a TransitionSession, SessionHolder and
        // CameraInfo as cast here.
        TransitionSession session = (TransitionSession) this.source;
        SessionHolder holder = (SessionHolder) this.target;
        CameraInfo camera = (CameraInfo) this.extra;
        AtomicReference ref = ((PreviewView) session.previewView).f_2;
        // Clears the reference only while it still holds this holder. If another holder was set
        // first, it is left alone and the state is not reset.
        do {
            if (ref.compareAndSet(holder, null)) {
                holder.updateState(PreviewStreamState.IDLE);
                break;
            }
        } while (ref.get() == holder);
        Future fut = (FutureChain) holder.flowFuture;
        if (fut != null) {
            // Cancels without interrupting and drops the reference so it is not cancelled twice.
            fut.cancel(false);
            holder.flowFuture = null;
        }
        StateRegistry store = camera.getCameraState();
        // Removal and deactivation happen under the observers map lock. The remaining release work
        // is posted to the main thread executor.
        synchronized ((HashMap) store.observers) {
            ReleaseEntry entry = (ReleaseEntry) ((HashMap) store.observers).remove(holder);
            if (entry != null) {
                entry.active.set(false);
                Interpolator.mainThreadExecutor().execute(new DispatchRunnable(store, 18, entry));
            }
        }
    }

    // Camera capture session setup
    @Override
    public CaptureResult apply(Object list) {
        // apply ignores kind and casts the fields directly, so the instance must hold a
        // CaptureState in target, a SessionConfig in source and a CameraDevice or null in extra.
        CaptureState st = (CaptureState) this.target;
        SessionConfig config = (SessionConfig) this.source;
        CameraDevice device = (CameraDevice) this.extra;
        List surfaces = (List) list;
        Object lock = st.lock;
        CaptureResult res;
        // The whole state check, surface mapping and session open run under st.lock, including the
        // openCaptureSession call at the end.
        synchronized (lock) {
            switch (IntEnums.ordinal(st.state)) {
                // States with ordinal 0, 1 or 4 return a failed future holding an
                // IllegalStateException rather than throwing. Ordinal 2 opens the session, and any
                // other state fails with a CancellationException.
                case 0:
                case 1:
                case 4: {
                    String msg = "openCaptureSession() should not be possible in state: "
                            .concat(IntEnums.stateName(st.state));
                    IllegalStateException ex = new IllegalStateException(msg);
                    res = new ImmediateFuture(1, ex);
                    break;
                }
                case 2: {
                    st.configuredSurfaces.clear();
                    // Resolved surfaces pair with st.surfaces by index, so the list must be in the
                    // same order and no longer than st.surfaces.
                    for (int i = 0; i < surfaces.size(); i++) {
                        st.configuredSurfaces.put((DeferredSurface) st.surfaces.get(i), (Surface) surfaces.get(i));
                    }
                    // The state moves to 4 before the session is requested, so a second call on
                    // the same state lands in the IllegalStateException branch.
                    st.state = 4;
                    Interpolator.debug("CaptureSession", "Opening capture session.");
                    CompositeStateCallback sessionCallback = st.stateCallback;
                    List configCallbacks = config.stateCallbacks;
                    // The session's own callback comes first, then the config's callbacks wrapped
                    // as one composite.
                    List comp = Arrays.asList(new SessionStateCallback[]{sessionCallback, new CompositeStateCallback(1, configCallbacks)});
                    CompositeStateCallback outer = new CompositeStateCallback(2, comp);
                    OptionBundle opts;
                    ReleaseTarget rt = new CaptureKeys(1, opts = config.repeatingConfig.implementationOptions);
                    CaptureOptions defaultOpts = CaptureOptions.createEmpty();
                    // When no event callback option is set, an empty set of callbacks is used and
                    // the loop below does nothing.
                    CaptureOptions merged = (CaptureOptions) opts.retrieveOption(CaptureKeys.EVENT_CALLBACK_OPTION, defaultOpts);
                    st.eventCallbacks = merged;
                    HashSet keys = merged.callbacks;
                    List keyList = Collections.unmodifiableList(new ArrayList<>(keys));
                    ArrayList built = new ArrayList<>();
                    Iterator iterator = keyList.iterator();
                    CaptureRequest req;
                    while (true) {
                        boolean hasNext = iterator.hasNext();
                        req = null;
                        if (!hasNext) {
                            break;
                        }
                        // No registered callback has a type that fits here.
                        if (iterator.next() != null) {
                            throw new ClassCastException();
                        }
                        built.add(null);
                    }
                    ArrayList allOpts = new ArrayList<>();
                    Iterator builtIterator = built.iterator();
                    if (!builtIterator.hasNext()) {
                        CaptureConfig repeating = config.repeatingConfig;
                        CaptureConfigBuilder builder = new CaptureConfigBuilder(repeating);
                        for (CaptureConfig opt : (ArrayList<CaptureConfig>) allOpts) {
                            builder.addImplementationOptions(opt.implementationOptions);
                        }
                        ArrayList configs = new ArrayList<>();
                        ConfigOption physicalIdKey = CaptureKeys.PHYSICAL_CAMERA_ID_OPTION;
                        // The physical camera id comes from the repeating config's options and is
                        // null when absent. Every output config gets the same value.
                        String physicalCameraId = (String) ((OptionBundle) rt.config).retrieveOption(physicalIdKey, null);
                        for (CaptureConfigItem item : (ArrayList<CaptureConfigItem>) config.outputConfigs) {
                            OutputConfig cfg = st.createOutputConfig(item, st.configuredSurfaces, physicalCameraId);
                            // A stream use case is set only for surfaces that have an entry in
                            // streamUseCases. Others keep the default.
                            if (st.streamUseCases.containsKey(item.surface)) {
                                long streamUseCase = (Long) st.streamUseCases.get(item.surface);
                                cfg.impl.setStreamUseCase(streamUseCase);
                            }
                            configs.add(cfg);
                        }
                        // Duplicate output configs are collapsed before the batch is built.
                        ArrayList outputConfigs = CaptureState.uniqueOutputConfigs(configs);
                        SessionBuilder sb = st.sessionFactory.builder;
                        // The builder's callback must be replaced before the batch captures the
                        // factory callback and executor.
                        sb.stateCallback = outer;
                        StateCallbackAdapter factoryCb = new StateCallbackAdapter(1, sb);
                        CallbackExecutor exe = sb.executor;
                        SessionBatch batch = new SessionBatch(outputConfigs, exe, factoryCb);
                        // Template 5 is the zero shutter lag template, which takes an input stream.
                        if (config.repeatingConfig.templateType == 5) {
                            InputConfiguration inConf = config.inputConfiguration;
                            // Without an input configuration, a template 5 session is opened with
                            // no input stream.
                            if (inConf != null) {
                                InputHandle input = InputHandle.wrap(inConf);
                                batch.impl.setInputConfiguration(input);
                            }
                        }
                        try {
                            CaptureConfig built0 = builder.build();
                            // A null device skips the session parameters but still goes on to
                            // openCaptureSession.
                            if (device != null) {
                                CaptureRequest.Builder cr = device.createCaptureRequest(built0.templateType);
                                android.support.v4.media.session.b_2.b(cr, built0.implementationOptions);
                                req = cr.build();
                            }
                            if (req != null) batch.impl.setSessionParameters(req);
                        } catch (CameraAccessException err) {
                            return new ImmediateFuture(1, err);
                        }
                        SessionFactory facto = st.sessionFactory;
                        List confs = st.surfaces;
                        return facto.builder.openCaptureSession(device, batch, confs);
                    }
                    if (builtIterator.next() == null) {
                        throw null;
                    }
                    throw new ClassCastException();
                }
                default: {
                    String msg2 = "openCaptureSession() not execute in state: ".concat(IntEnums.stateName(st.state));
                    CancellationException ex2 = new CancellationException(msg2);
                    return new ImmediateFuture(1, ex2);
                }
            }
        }
        return res;
    }


// first-commit lines 861-898: onTransformUpdated (PreviewView)
    // Preview transform callback
    @Override
    public void onTransformUpdated(TransformInfo info) {
        // This method ignores kind and casts target to the session, source to CameraInfo and extra
        // to SizeHolder.
        TransitionSession session = (TransitionSession) target;
        // Fails fast with a NullPointerException if target is null.
        session.getClass();
        Interpolator.debug("PreviewView", "Preview transformation info updated. " + info);
        // Lens facing 0 is the front lens in the camera2 constants.
        boolean isFront = ((CameraInfo) source).getInfo().getLensFacing() == 0;
        PreviewView pv = (PreviewView) session.previewView;
        Transform transform = pv.c;
        Size size = ((SizeHolder) extra).resolution;
        transform.getClass();
        Interpolator.debug("PreviewTransform", "Transformation info set: " + info + " " + size + " " + isFront);
        transform.cropRect = info.cropRect;
        transform.rotationDegrees = info.rotationDegrees;
        int rot = transform.targetRotation = info.targetRotation;
        transform.resolution = size;
        transform.isFrontCamera = isFront;
        transform.hasCameraTransform = info.hasCameraTransform;
        transform.sensorToBufferTransform = info.sensorToBufferTransform;
        // A target rotation of -1 always sets the flag d. Otherwise d is set only when the
        // strategy is a ScaleStrategy.
        if (rot != -1) {
            Strategy strat = pv.b;
            if (strat != null && strat instanceof ScaleStrategy) {
                pv.d = true;
            } else {
                pv.d = false;
            }
        } else {
            pv.d = true;
        }
        pv.a();
    }


// first-commit lines 909-919: CaptureSessionTask(ArrayList, ScheduledExecutor, CallbackExecutor) kind 8
    /**
     * Kind 8 has no case of its own, so scheduleCaptureWait takes the default branch and waits on
     * every dispatcher in extra.
     */
    public CaptureSessionTask(ArrayList extra, ScheduledExecutor target, CallbackExecutor source) {
        this.kind = 8;
        this.extra = extra;
        this.target = target;
        this.source = source;
    }


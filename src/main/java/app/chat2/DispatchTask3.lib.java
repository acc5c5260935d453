// Library-only parts of app.chat2.DispatchTask3 (camera-camera2 Camera2CameraControlImpl internals: run() cases 25-28 and default; camera-core/camera-lifecycle Preview.Builder, ImageAnalysis.Builder, setAnalyzer internals inlined in bindCamera()),
// moved out of the build: the real camera-camera2 / camera-core / camera-lifecycle jars hold this code. Lines kept verbatim from the first commit.

// first-commit lines 5-5: import used only by the default case
import android.hardware.camera2.TotalCaptureResult;

// first-commit lines 8-8: import used only by case 25
import android.util.ArrayMap;

// first-commit lines 22-22: import used only by cases 25 and default
import java.util.HashSet;

// first-commit lines 569-613: run(), cases 25-28 and default (camera-camera2 Camera2CameraControlImpl internals)
            case 25: {
                protocol.RequestQueue queue = (protocol.RequestQueue) target;
                tasks.TaskRegistry registry = queue.registry;
                HashSet pending = (HashSet) registry.pending;
                camera.ListenerSet listenerSet = (camera.ListenerSet) payload;
                // The listener set is removed from both pending and callbacks so that the two stay
                // in step.
                pending.remove(listenerSet);
                ((ArrayMap) registry.callbacks).remove(listenerSet);
            }
            break;
            case 26: {
                protocol.RequestQueue queue = (protocol.RequestQueue) target;
                // The sequence is read when this task runs, not when it was created.
                long sequence = queue.currentSequence();
                futures.FutureUtils.propagate(true,
                        android.support.v4.media.session.b_2.u(
                                new app.auth.TimedTask(queue, sequence, 3)),
                        (callbacks.Listener) payload, executors.ExecutorProvider.get());
            }
            break;
            case 27:
                ((camera.ListenerSet) target).add((camera.Subscription) payload);
                break;
            case 28:
                ((camera.ListenerSet) target).remove((camera.Registration) payload);
                break;
            // Any kind outside 0 to 28 lands here and treats target as a CaptureDispatcher.
            default: {
                protocol.CaptureDispatcher dispatcher = (protocol.CaptureDispatcher) target;
                HashSet<protocol.CaptureCheck> matched = new HashSet<>();
                HashSet<protocol.CaptureCheck> checks = (HashSet<protocol.CaptureCheck>) dispatcher.checks;
                for (protocol.CaptureCheck check : checks) {
                    if (check.matches((TotalCaptureResult) payload)) {
                        matched.add(check);
                    }
                }
                // Matches are collected first and removed after the loop, because removing from a
                // HashSet while iterating it throws ConcurrentModificationException. Each check is
                // removed the first time a capture result satisfies it.
                if (!matched.isEmpty()) {
                    checks.removeAll(matched);
                }
            }
            break;

// first-commit lines 676-676: bindCamera(): the provider future under its inlined type (now ListenableFuture<ProcessCameraProvider>)
        futures.ProviderFuture result = (futures.ProviderFuture) payload;

// first-commit lines 687-694: bindCamera(): Preview.Builder().build() internals
            cameraconfig.OptionsBuilder previewBuilder =
                    new cameraconfig.OptionsBuilder(6);
            camera.PreviewConfig previewConfig =
                    new camera.PreviewConfig(camera.OptionsBundle.from(previewBuilder.options));
            camera.ConfigFinalizer.validate(previewConfig);
            app.compat.PreviewUseCase preview =
                    new app.compat.PreviewUseCase(previewConfig);
            preview.captureMode = app.compat.PreviewUseCase.DEFAULT_MODE;

// first-commit lines 697-705: bindCamera(): ImageAnalysis.Builder().setBackpressureStrategy(STRATEGY_KEEP_ONLY_LATEST).build() internals
            cameraconfig.OptionsBuilder analysisBuilder =
                    new cameraconfig.OptionsBuilder(4);
            analysisBuilder.options.insert(
                    camera.ImageAnalysisConfig.BACKPRESSURE, 0);
            camera.ImageAnalysisConfig analysisConfig =
                    new camera.ImageAnalysisConfig(camera.OptionsBundle.from(analysisBuilder.options));
            camera.ConfigFinalizer.validate(analysisConfig);
            app.compat.ImageAnalysisUseCase analysis =
                    new app.compat.ImageAnalysisUseCase(analysisConfig);

// first-commit lines 710-719: bindCamera(): ImageAnalysis.setAnalyzer(executor, analyzer) internals
            // The analyzer is swapped under analysis.lock. ensureWorker() runs only when no
            // analyzer was set before.
            synchronized (analysis.lock) {
                analysis.executor.setAnalyzer(executor,
                        new protocol.AnalyzerWrapper(14, analyzer));
                if (analysis.analyzer == null) {
                    analysis.ensureWorker();
                }
                analysis.analyzer = analyzer;
            }

// first-commit lines 725-725: bindCamera(): CameraSelector.DEFAULT_BACK_CAMERA under its inlined name
                    app.compat.CameraSelectorSet.BACK_CAMERA, preview, analysis);

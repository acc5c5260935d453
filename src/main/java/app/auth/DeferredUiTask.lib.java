// Library-only parts of app.auth.DeferredUiTask (unidentified library ProtocolSession: case 5; camera-camera2 setActive: case 6; camera mirror: default),
// moved out of the build: the real camera-camera2 and (unidentified) library jars hold this code. Lines kept verbatim from the first commit.

// first-commit lines 10-15: imports used only by cases 5, 6 and default
import app.control.CameraControl;
import app.device.CameraDevice;
import app.device.MirrorTask;
import app.errors.CameraException;
import app.future.ErrorSink;
import app.holder.CameraHolder;

// first-commit lines 19-22: imports used only by cases 5, 6 and default
import protocol.DispatchTask;
import protocol.ProtocolSession;
import protocol.SessionDispatcher;
import settings.InflateUtil;

// first-commit lines 100-152: run(), cases 5, 6 and default
            case 5:
                ProtocolSession session = (ProtocolSession)this.target;
                ((ProtocolSession)session).enabled = this.flag;
                // Enabling a session that is in state 2 also calls updateState(false); other
                // states only take the flag.
                if (this.flag && ((ProtocolSession)session).state == 2) {
                    ((ProtocolSession)session).updateState(false);
                }
                return;
            case 6:
                CameraControl control = (CameraControl)this.target;
                // If the state is unchanged nothing happens, so repeated calls neither re-dispatch
                // nor re-report.
                if (((CameraControl)control).active != this.flag) {
                    ((CameraControl)control).active = this.flag;
                } else {
                    return;
                }
                if (this.flag) {
                    // A start deferred while inactive is dispatched once on activation, and then
                    // the flag is cleared.
                    if (((CameraControl)control).pendingStart) {
                        SessionDispatcher dispatcher = ((CameraControl)control).dispatcher;
                        ((SessionDispatcher)dispatcher).getClass();
                        DispatchTask dispatchTask = new DispatchTask((SessionDispatcher)dispatcher, 0);
                        ((SessionDispatcher)dispatcher).executor.execute(dispatchTask);
                        ((CameraControl)control).pendingStart = false;
                    }
                } else {
                    ErrorSink errorSink = ((CameraControl)control).errorSink;
                    // Deactivation fails the waiting sink and drops it, so it is told at most
                    // once.
                    if (errorSink != null) {
                        CameraException exception = new CameraException("The camera control has became inactive.");
                        ((ErrorSink)errorSink).onError(exception);
                        ((CameraControl)control).errorSink = null;
                    }
                }
                return;
            default:
                CameraHolder cameraHolder = (CameraHolder)this.target;
                cameraHolder.getClass();
                int flags = InflateUtil.flags;
                CameraDevice device = ((CameraHolder)cameraHolder).camera.device;
                boolean mirrored = device.mirrored;
                boolean flag = this.flag;
                // The mirror task is posted only when the value actually changes.
                if (mirrored != flag) {
                    device.mirrored = flag;
                    MirrorTask mirrorTask = new MirrorTask(flag, 1);
                    device.handler.post(23, mirrorTask);
                }
                return;

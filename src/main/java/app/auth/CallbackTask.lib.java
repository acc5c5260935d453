// Library-only parts of app.auth.CallbackTask (camera-camera2 compat executor wrappers: cases 7, 8; media3-common ListenerSet.queueEvent: case 9; profileinstaller diagnostics: default),
// moved out of the build: the real camera-camera2 / media3-common / profileinstaller jars hold this code. Lines kept verbatim from the first commit.

// first-commit lines 6-7: imports used only by cases 7, 8
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;

// first-commit lines 37-37: import used only by the default case
import java.io.Serializable;

// first-commit lines 41-41: import used only by case 9
import java.util.concurrent.CopyOnWriteArraySet;

// first-commit lines 350-374: run(), cases 7-9 and default
            case 7:
                ((CameraCaptureSession.CaptureCallback) ((q.g_2) obj).b).onCaptureSequenceAborted((CameraCaptureSession) this.payload, this.code);
                return;
            case 8: {
                CameraDevice cameraDevice = (CameraDevice) this.payload;
                ((r.o_2) obj).a.onError(cameraDevice, this.code);
                return;
            }
            case 9:
                // CopyOnWriteArraySet iterates a snapshot, so holders added or removed during the
                // loop do not affect this pass.
                for (r0.n_2 holder : (CopyOnWriteArraySet<r0.n_2>) obj) {
                    if (!holder.d) {
                        int flag = this.code;
                        if (flag != -1) {
                            holder.b.a(flag);
                        }
                        holder.c = true;
                        ((r0.l_2) this.payload).a(holder.a);
                    }
                }
                return;
            default:
                ((t1.a_2) obj).b.f(this.code, (Serializable) this.payload);
                return;

// Library-only parts of app.tasks.DispatchTask (camera-view TextureViewImplementation surface release: case 0; camera-camera2 SynchronizedCaptureSession release: case 16; CaptureCallbackExecutorWrapper: cases 17, 18 and default),
// moved out of the build: the real camera-view / camera-camera2 jars hold this code. Lines kept verbatim from the first commit.

// first-commit lines 10-14: imports used only by the library cases
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

// first-commit lines 20-20: imports used only by the library cases
import android.view.Surface;

// first-commit lines 30-31: imports used only by the library cases
import java.util.ArrayList;
import java.util.Arrays;

// first-commit lines 67-68: imports used only by the library cases
import app.chat.InlineExecutor;


// first-commit lines 76-86: imports used only by the library cases
import app.common.Interpolator;
import app.concurrent.PendingResult;
import app.futures.FutureList;
import app.futures.RowSnapshot;

import protocol.DelayedAction;
import protocol.CaptureSessionHandle;
import protocol.CameraSessionOwner;
import protocol.CaptureCallbackForwarder;

import app.compat.ConversationViewHolder;

// first-commit lines 338-356: run(), case 0
            case 0:
                Cancelable2 owner = (Cancelable2) this.owner;
                Interpolator.debug("TextureViewImpl", "Safe to release surface.");
                CropActivity cropActivity = owner.cropActivity;
                if (cropActivity != null) {
                    cropActivity.complete();
                    owner.cropActivity = null;
                }
                ((Surface) value).release();
                // Identity comparison: the field is cleared only if it still holds the object this
                // task was created with. A newer value set in the meantime is left alone.
                if (owner.delayedAction == this.listener) {
                    owner.delayedAction = null;
                }
                if (owner.swipeRow == this.result) {
                    owner.swipeRow = null;
                    return;
                }
                return;

// first-commit lines 687-713: run(), cases 16-18 and default
            case 16:
                final CameraSessionOwner controller = (CameraSessionOwner) this.owner;
                // The handle leaves pending before release() is called on it.
                controller.pending.remove((CaptureSessionHandle) this.value);
                final PendingResult folder = controller.release((CaptureSessionHandle) this.value);
                final ConversationViewHolder row = (ConversationViewHolder) this.listener;
                row.close();
                final PendingResult rowSnapshot = RowSnapshot.wrap(row.closeFuture);
                // The release result and the row's close future are joined into one FutureList.
                // The DelayedAction is registered on the combined list, not on either future
                // alone.
                final FutureList adapter = new FutureList(new ArrayList<PendingResult>(Arrays.<PendingResult>asList(folder, rowSnapshot)), false, Interpolator.inlineExecutor());
                final InlineExecutor listener = Interpolator.inlineExecutor();
                adapter.addListener((DelayedAction) this.result, listener);
                return;
            // Kinds 17, 18 and the default forward capture events unchanged to the wrapped
            // CaptureCallback, on whatever thread runs this task.
            case 17:
                ((CameraCaptureSession.CaptureCallback) ((CaptureCallbackForwarder) this.owner).callback).onCaptureCompleted((CameraCaptureSession) this.value, (CaptureRequest) this.listener, (TotalCaptureResult) this.result);
                return;
            case 18:
                ((CameraCaptureSession.CaptureCallback) ((CaptureCallbackForwarder) this.owner).callback).onCaptureProgressed((CameraCaptureSession) this.value, (CaptureRequest) this.listener, (CaptureResult) this.result);
                return;
            // Every kind not matched above, not only 19, lands here and is forwarded as a capture
            // failure.
            default:
                ((CameraCaptureSession.CaptureCallback) ((CaptureCallbackForwarder) this.owner).callback).onCaptureFailed((CameraCaptureSession) this.value, (CaptureRequest) this.listener, (CaptureFailure) this.result);

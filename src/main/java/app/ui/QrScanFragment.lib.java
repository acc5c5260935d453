// Library-only parts of app.ui.QrScanFragment (camera-lifecycle ProcessCameraProvider.getInstance internals inlined in startCamera()),
// moved out of the build: the real camera-lifecycle jar holds this code. Lines kept verbatim from the first commit.

// first-commit lines 19-20: imports used only by the inlined getInstance code
import app.adapter.ViewBridge;
import app.chat.TaskExecutor;

// first-commit lines 26-28: imports used only by the inlined getInstance code
import app.compat.CameraContext;
import app.concurrent.ChainedFuture;
import app.concurrent.FutureChains;

// first-commit lines 32-33: imports used only by the inlined getInstance code
import app.future.FutureResult;
import app.message.MessageActionHandler;

// first-commit lines 36-36: import used only by the inlined getInstance code
import app.support.Interpolator;

// first-commit lines 266-282: startCamera(): ProcessCameraProvider.getInstance(context) internals
    ProcessCameraProvider provider = ProcessCameraProvider.e;
    Object lock = provider.a;
    FutureResult future;
    // The shared provider future is created once and reused.
    synchronized (lock) {
      // Checking and storing under the lock means concurrent callers share a single future.
      future = provider.b;
      if (future == null) {
        CameraContext cameraContext = new CameraContext(context);
        future = android.support.v4.media.session.b_2.u(new MessageActionHandler(provider, 4, cameraContext));
        provider.b = future;
      }
    }
    androidx.camera.lifecycle.c_2 listener =
        new androidx.camera.lifecycle.c_2(context, 0);
    TaskExecutor executor = Interpolator.taskExecutor();
    ChainedFuture chained = FutureChains.transform(future, new ViewBridge(4, listener), executor);

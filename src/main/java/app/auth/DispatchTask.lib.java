// Library-only part of app.auth.DispatchTask (camera-core CameraX.initAndRetryRecursively: the retry lambda that
// re-runs camera initialisation on the camera executor with the start time and the init completer: default case),
// moved out of the build: the real camera-core jar holds this code. No app code builds a kind that reaches it
// (the app's kinds are 0-13). Lines kept verbatim from the first commit.

// first-commit lines 21-21: import used only by the default case
import app.chat2.DeferredTask;

// first-commit lines 49-49: import used only by the default case
import app.compat.CompatTask;

// first-commit lines 53-53: import used only by the default case
import app.request.RequestHolder;

// first-commit lines 73-73: import used only by the default case
import java.util.concurrent.Executor;

// first-commit lines 744-754: run(), default
            // Any other kind passes a kind 5 DeferredTask, with the same executor and token, to
            // the executor held in target.
            default: {
                CompatTask compatTask = (CompatTask) this.owner;
                Context context = compatTask.context;
                RequestHolder request = (RequestHolder) this.payload;
                Executor executor = (Executor) this.target;
                long token = this.token;
                executor.execute(new DeferredTask(compatTask, context, executor, request, token, 5));
                return;
            }

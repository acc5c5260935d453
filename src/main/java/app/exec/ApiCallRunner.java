package app.exec;

import android.os.Handler;

import app.auth.ApiCall;
import app.auth.ApiException;
import app.auth.HostApiClient;
import app.auth.ResultCallback;

/**
 * Runs one ApiCall for HostApiClient.runAsync: first on the client's executor, where the call does
 * its network work, then again on the main thread (posted to the client's handler), where the
 * callback gets the result or the error. Callbacks therefore may touch views.
 */
public final class ApiCallRunner implements Runnable {
    public final HostApiClient client;
    public final ApiCall call;
    public final ResultCallback callback;
    /** Set once the call has run; the next run() delivers. */
    public boolean finished;
    public Object result;
    public ApiException error;

    public ApiCallRunner(HostApiClient client, ApiCall call, ResultCallback callback) {
        this.client = client;
        this.call = call;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (!finished) {
            try {
                result = call.run();
            } catch (ApiException e) {
                error = e;
            } catch (RuntimeException e) {
                // An unexpected failure still reaches the callback, as an error without a status.
                error = new ApiException(0, e, "请求失败");
            }
            finished = true;
            ((Handler) client.handler).post(this);
            return;
        }
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onResult(result);
        }
    }
}

/*
 * Adapts one ErrorCallback to four completions chosen by mode: finishing a session restore,
 * settling a queued call push, ending a host-message click on the main screen, and passing on a
 * read-position result. A null ProtocolException means success in each mode. The restore path
 * shares pendingLogoutRequest on the session manager with LoginCallback2, which clears that field
 * when the reply arrives, so both must treat it the same way. Depending on the error code, the
 * call-push path retries with backoff, drops the pending call, or leaves it stored.
 */
package app.auth;

import android.os.Handler;
import android.widget.Toast;

import com.melnobex.host.MainActivity;

import java.util.ArrayList;

import app.chat2.ChatClient;
import app.chat2.ErrorCallback;
import app.chat2.ErrorCode;
import app.chat2.ImFacade;
import app.chat2.ProtocolException;
import app.chat2.ReadPositionTracker;
import app.compat.CompatHelper;
import app.dispatch.PushPayload;
import app.chat2.ReadPosition;
import app.feedback.MultiplexedHandler;
import app.common.SdkRuntime;

/**
 * The types of first and second depend on mode: 0 LoginSessionManager and ErrorCallback, 1
 * CallPushManager and PendingCall, 2 MainActivity and MessageMenuHandler, otherwise
 * ReadPositionTracker and ReadPosition.
 */
public final class CallbackWrapper implements ErrorCallback {
    public final int mode;
    public final Object first;
    public final Object second;

    public CallbackWrapper(Object first, int mode, Object second) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onError(ProtocolException protocolException) {
        int mode = this.mode;
        switch (mode) {
            case 0:
                LoginSessionManager sessionManager = (LoginSessionManager)this.first;
                ErrorCallback errorCallback = (ErrorCallback)this.second;
                // A non-null error is forwarded unchanged to the wrapped callback, and no restore
                // is attempted.
                if (protocolException != null) {
                    ((LoginSessionManager)sessionManager).getClass();
                    errorCallback.onError(protocolException);
                } else {
                    HostApiClient sessionStore = ((LoginSessionManager)sessionManager).sessionStore;
                    long generation = ((HostApiClient)sessionStore).currentGeneration();
                    SdkRuntime instance;
                    // The shared instance is read under the ImFacade class lock. If its client is
                    // already connected, the session is marked restored, the call alias is rebound
                    // on the main thread, and the caller gets success without any request being
                    // dispatched.
                    synchronized (ImFacade.class) {
                        instance = ImFacade.instance;
                    }
                    if (instance != null && ((ChatClient)instance.fourth).isConnected()) {
                        CompatHelper.imRestored = true;
                        PushManager pushManager = ((LoginSessionManager)sessionManager).messageStore;
                        String currentAlias = ((PushManager)pushManager).currentAlias();
                        CallPushManager callPushManager = ((PushManager)pushManager).queue;
                        ((CallPushManager)callPushManager).getClass();
                        ((CallPushManager)callPushManager).runOnMain(new CallAliasTask((CallPushManager)callPushManager, currentAlias, 1));
                        errorCallback.onError(null);
                    } else {
                        MultiplexedHandler pendingLogoutRequest = ((LoginSessionManager)sessionManager).pendingLogoutRequest;
                        // Requests are coalesced per generation. If one is already in flight for
                        // the same generation, this caller joins its callback list; otherwise a
                        // new handler replaces any older one and a mode 1 LoginCallback2 is
                        // dispatched. For example, two callers during generation 7 cause one
                        // dispatch, while a caller after the generation moves to 8 starts a new
                        // one.
                        if (pendingLogoutRequest == null || pendingLogoutRequest.timeOffset != generation) {
                            MultiplexedHandler pendingLogoutRequest2 = new MultiplexedHandler(generation, errorCallback);
                            ((LoginSessionManager)sessionManager).pendingLogoutRequest = pendingLogoutRequest2;
                            LoginCallback2 callback = new LoginCallback2(sessionManager, pendingLogoutRequest2, generation, 1);
                            ImFacade.dispatchRequest(callback);
                        } else {
                            ArrayList callbacks = (ArrayList)pendingLogoutRequest.target;
                            callbacks.add(errorCallback);
                        }
                    }
                }
                return;
            case 1:
                CallPushManager callPushManager2 = (CallPushManager)this.first;
                ((CallPushManager)callPushManager2).dispatching = false;
                Handler mainHandler = ((CallPushManager)callPushManager2).mainHandler;
                ResetRunnable retryTask = ((CallPushManager)callPushManager2).retryTask;
                // Success or one of the first five codes settles this call, and one of the next
                // eight schedules a retry. Any other error returns with the call still stored and
                // no retry queued, although dispatching has already been cleared.
                if (protocolException != null && protocolException.code != ErrorCode.CALL_NOT_FOUND && protocolException.code != ErrorCode.CALL_FORBIDDEN && protocolException.code != ErrorCode.CALL_DEVICE_CONFLICT && protocolException.code != ErrorCode.CALL_DISABLED && protocolException.code != ErrorCode.INVALID_ARGUMENT) {
                    if (protocolException.code != ErrorCode.NOT_INITIALIZED && protocolException.code != ErrorCode.NOT_LOGGED_IN && protocolException.code != ErrorCode.NETWORK_ERROR && protocolException.code != ErrorCode.AUTH_TIMEOUT && protocolException.code != ErrorCode.AUTH_FAILED && protocolException.code != ErrorCode.RATE_LIMITED && protocolException.code != ErrorCode.INTERNAL_ERROR && protocolException.code != ErrorCode.UNKNOWN_SERVER_ERROR) {
                        return;
                    }
                    // Retry with exponential backoff, capped at 8 seconds
                    mainHandler.removeCallbacks((Runnable)retryTask);
                    // The shift is capped at 3, so attempts of 0, 1, 2, and 3 or more give delays
                    // of 1000, 2000, 4000 and 8000 ms. attempts grows only after the delay is
                    // taken, and the removeCallbacks call above keeps a single retry queued.
                    long delay = Math.min(8000L, 1000L << Math.min(((CallPushManager)callPushManager2).attempts, 3));
                    ((CallPushManager)callPushManager2).attempts++;
                    mainHandler.postDelayed((Runnable)retryTask, delay);
                    return;
                }
                ((CallPushManager)callPushManager2).attempts = 0;
                mainHandler.removeCallbacks((Runnable)retryTask);
                PendingCall pendingCall = (PendingCall)this.second;
                ArrayList pendingCalls = ((CallPushManager)callPushManager2).loadPendingCalls();
                // Walking backwards lets remove(i) run without skipping the entry that shifts into
                // slot i. Every entry with the matching callId is removed, not only the first.
                for (int i = (pendingCalls.size() - 1); i >= 0; i += -1) {
                    PendingCall item = (PendingCall)pendingCalls.get(i);
                    if (((PendingCall)item).callId.equals(pendingCall.callId)) {
                        pendingCalls.remove(i);
                    }
                }
                ((CallPushManager)callPushManager2).savePendingCalls(pendingCalls);
                ((CallPushManager)callPushManager2).dispatchPending();
                return;
            case 2:
                // handlingHostClick is cleared before the lifecycle check, so it is reset even for
                // a finishing or destroyed activity.
                MainActivity mainActivity = (MainActivity)this.first;
                ((MainActivity)mainActivity).handlingHostClick = false;
                if (!((MainActivity)mainActivity).isFinishing() && !((MainActivity)mainActivity).isDestroyed()) {
                    // If a different host message became pending in the meantime, that one is
                    // processed now. Otherwise success clears the pending message, while failure
                    // leaves it set and toasts the error text, or a string resource when the text
                    // is null.
                    if (((MainActivity)mainActivity).pendingHostMessage != (PushPayload)this.second) {
                        ((MainActivity)mainActivity).processPendingHostClick();
                    } else if (protocolException == null) {
                        ((MainActivity)mainActivity).pendingHostMessage = null;
                    } else {
                        String message = protocolException.getMessage();
                        String errorMessage = message;
                        if (message == null) {
                            errorMessage = ((MainActivity)mainActivity).getString(2131820596);
                        }
                        Toast.makeText(mainActivity, (CharSequence)errorMessage, 0).show();
                    }
                }
                return;
            default:
                ((ReadPositionTracker)this.first).onReadResult((ReadPosition)this.second, protocolException);
                return;
        }
    }
}

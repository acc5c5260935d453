/*
 * Completes a login (mode 0) or a session restore (any other mode) for the login session manager,
 * then reports through the shared MultiplexedHandler. Each reply first checks that it still
 * belongs to the manager's current pending request and to the generation it started under. A stale
 * request is ignored, and a changed generation turns any result into a CANCELLED error. The
 * restore path is dispatched from CallbackWrapper, which gathers waiters on pendingLogoutRequest.
 */
package app.auth;

import app.chat2.ErrorCallback;
import app.chat2.ErrorCode;
import app.chat2.ProtocolException;
import app.compat.CompatHelper;
import app.feedback.MultiplexedHandler;

public final class LoginCallback2 implements ErrorCallback {
    public final int mode;
    public final LoginSessionManager owner;
    public final MultiplexedHandler request;
    public final long sessionId;

    public LoginCallback2(LoginSessionManager owner, MultiplexedHandler request, long sessionId, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.request = request;
        this.sessionId = sessionId;
    }

    @Override
    public final void onError(ProtocolException protocolException) {
        int mode = this.mode;
        switch (mode) {
            case 0:
                LoginSessionManager sessionManager = this.owner;
                MultiplexedHandler pendingRequest = sessionManager.pendingRequest;
                MultiplexedHandler request = this.request;
                // A reply for a request that has since been replaced is dropped without notifying
                // anyone. Clearing the field next lets a later login start a new request.
                if (pendingRequest != request) {
                    return;
                }
                ((LoginSessionManager)sessionManager).pendingRequest = null;
                HostApiClient sessionStore = ((LoginSessionManager)sessionManager).sessionStore;
                long sessionId = this.sessionId;
                if (!((HostApiClient)sessionStore).isCurrentGeneration(sessionId)) {
                    ProtocolException cancelled = new ProtocolException(ErrorCode.CANCELLED, "The host login session changed");
                    request.notifyListeners(cancelled);
                } else {
                    // imReady is set only for a successful reply within the current generation.
                    if (protocolException == null) {
                        CompatHelper.imReady = true;
                    }
                    request.notifyListeners(protocolException);
                }
                return;
            default:
                LoginSessionManager sessionManager2 = this.owner;
                MultiplexedHandler pendingLogoutRequest = sessionManager2.pendingLogoutRequest;
                MultiplexedHandler request2 = this.request;
                if (pendingLogoutRequest != request2) {
                    return;
                }
                ((LoginSessionManager)sessionManager2).pendingLogoutRequest = null;
                HostApiClient sessionStore2 = ((LoginSessionManager)sessionManager2).sessionStore;
                long sessionId2 = this.sessionId;
                boolean isCurrent = ((HostApiClient)sessionStore2).isCurrentGeneration(sessionId2);
                if (!isCurrent) {
                    ProtocolException cancelled2 = new ProtocolException(ErrorCode.CANCELLED, "The host login session changed");
                    request2.notifyListeners(cancelled2);
                    return;
                }
                // For errors whose ErrorCode ordinal is 4, 7, 11, 12 or 13, the session is logged
                // out for this generation and waiters get CANCELLED instead of the original error.
                // Ordinals follow the enum's declaration order, so reordering ErrorCode changes
                // this set.
                if (protocolException != null) {
                    int errorCode = protocolException.code.ordinal();
                    switch (errorCode) {
                        case 4:
                        case 7:
                        case 11:
                        case 12:
                        case 13:
                            ((LoginSessionManager)sessionManager2).logout(sessionId2);
                            ProtocolException cancelled3 = new ProtocolException(ErrorCode.CANCELLED, "The host login session changed");
                            request2.notifyListeners(cancelled3);
                            return;
                        default:
                            break;
                    }
                } else {
                    // On success the session is marked restored and the call alias is rebound on
                    // the main thread before waiters are told, matching the already-connected
                    // shortcut in CallbackWrapper.
                    CompatHelper.imRestored = true;
                    PushManager messageStore = ((LoginSessionManager)sessionManager2).messageStore;
                    String currentAlias = ((PushManager)messageStore).currentAlias();
                    CallPushManager callPushManager = ((PushManager)messageStore).queue;
                    ((CallPushManager)callPushManager).getClass();
                    ((CallPushManager)callPushManager).runOnMain(new CallAliasTask((CallPushManager)callPushManager, currentAlias, 1));
                }
                // Errors outside the logout set reach waiters unchanged.
                request2.notifyListeners(protocolException);
                return;
        }
    }
}

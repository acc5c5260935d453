package app.auth;

import app.media.codec.CallbackAdapter;

/**
 * What the chat SDK's AuthRequestManager needs to get an IM token for the signed-in host user: the
 * host client that runs POST /app/auth/token (AuthTask 2), the push manager that takes the push
 * settings returned with the token, and the session services (CallbackAdapter kind 15 on the
 * LoginSessionManager) that sign out when the host session has expired.
 */
public final class ImAuthProvider {
    public final HostApiClient client;
    public final PushManager sessionManager;
    public final CallbackAdapter services;

    public ImAuthProvider(HostApiClient client, PushManager sessionManager, CallbackAdapter services) {
        this.client = client;
        this.sessionManager = sessionManager;
        this.services = services;
    }
}

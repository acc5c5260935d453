/*
 * Process-wide owner of the host login session and of the chat SDK session built from it.
 * restoreMessages starts or joins a restore for the current session generation: it initialises
 * ImFacade from the cached config and hands the stored user to the chat client. logout clears the
 * session and returns to LoginActivity. Both paths share pendingRequest and lastSessionId, and the
 * generation number from sessionStore ties each request to one login, so work for an older login
 * is cancelled or ignored.
 */
package app.auth;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.chat2.ImConfig;
import app.chat2.ChatClient;
import app.chat2.ErrorCallback;
import app.chat2.ErrorCode;
import app.chat2.ImFacade;
import app.chat2.MainThreadExecutor;
import app.chat2.ProtocolException;
import app.compat.CompatHelper;
import app.feedback.MultiplexedHandler;
import app.common.SdkRuntime;
import app.media.codec.CallbackAdapter;
import app.media.codec.DeferredAction;

import com.melnobex.host.LoginActivity;

import java.util.ArrayList;
import java.util.Objects;

public final class LoginSessionManager {

    /**
     * Created on the first getInstance call and reused on every later call.
     */
    public static LoginSessionManager instance;

    public final Context appContext;
    public final HostApiClient sessionStore;
    public final PushManager messageStore;
    public final ImAuthProvider authProvider;

    /**
     * Generation of the session the last restore was started for; -1 until the first restore
     * records one.
     */
    public long lastSessionId = -1;
    /**
     * In-flight restore: its timeOffset holds the generation, and its target list collects every
     * callback waiting on that restore.
     */
    public MultiplexedHandler pendingRequest;
    public MultiplexedHandler pendingLogoutRequest;
    public ImConfig cachedAuthProvider;

    /**
     * Every collaborator gets the application context except PushManager, which gets the context
     * as passed.
     */
    public LoginSessionManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.sessionStore = new HostApiClient(context.getApplicationContext());
        this.messageStore = new PushManager(context);
        this.authProvider = new ImAuthProvider(
                sessionStore,
                messageStore,
                new CallbackAdapter(15, this)
        );
    }

    public static synchronized LoginSessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new LoginSessionManager(context);
        }
        return instance;
    }

    /**
     * Both fields are cleared before any listener is told, so a listener that starts a new request
     * finds no old handler; each waiting handler then gets a CANCELLED ProtocolException.
     */
    public final void cancelPendingRequests() {
        MultiplexedHandler currentHandler = pendingRequest;
        MultiplexedHandler currentLogoutHandler = pendingLogoutRequest;
        pendingRequest = null;
        pendingLogoutRequest = null;
        if (currentHandler != null) {
            currentHandler.notifyListeners(new ProtocolException(
                    ErrorCode.CANCELLED, 
                    "The host login session changed"
            ));
        }
        if (currentLogoutHandler != null) {
            currentLogoutHandler.notifyListeners(new ProtocolException(
                    ErrorCode.CANCELLED, 
                    "The host login session changed"
            ));
        }
    }

    public final void logout(long sessionId) {
        // Off the main thread, the call is reposted to the main looper through DelayedTask and
        // checked again there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(
                    new DelayedTask(this, sessionId, 0));
            return;
        }
        synchronized (sessionStore) {
            // A logout for an older generation is dropped. For example, a request for generation 4
            // that arrives after a new login moved sessionStore to 5 does nothing.
            if (sessionStore.generation != sessionId) {
                return;
            }
            sessionStore.clearSession();
        }
        CompatHelper.resetFlags();
        cancelPendingRequests();
        messageStore.unbindLater();
        ImFacade.reset();
        Intent intent = new Intent(appContext, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK replaces the whole task with the login screen;
        // NEW_TASK is also required because the start comes from the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        appContext.startActivity(intent);
    }

    public final void restoreMessages(ErrorCallback callback) {
        // Wraps the caller's callback in a CallbackWrapper before entering the shared restore
        // path.
        restoreMessagesWhenReady(new CallbackWrapper(this, 0, callback));
    }

    public final void restoreMessagesWhenReady(ErrorCallback callback) {
        Session session = sessionStore.loadCachedSession();
        // Both the stored-session flag and a cached Session are required; otherwise the callback
        // gets NOT_LOGGED_IN at once.
        if (!sessionStore.hasSession() || session == null) {
            callback.onError(new ProtocolException(ErrorCode.NOT_LOGGED_IN,
                    "Login is required before restoring messages"));
            return;
        }
        long generation = sessionStore.currentGeneration();
        String userId = session.user.userId;
        // Fast path: if the generation matches the last restore, the SDK is ready and the user is
        // the same, nothing needs doing, so the callback completes with a null error.
        if (lastSessionId == generation && CompatHelper.imReady && userId.equals(ImFacade.getCurrentUserId())) {
            callback.onError(null);
            return;
        }
        MultiplexedHandler currentHandler = pendingRequest;
        // A restore already running for this generation only gains another callback, which is
        // answered together with the others.
        if (currentHandler != null && currentHandler.timeOffset == generation) {
            ((ArrayList) currentHandler.target).add(callback);
            return;
        }
        try {
            AuthConfig config = sessionStore.loadCachedConfig();
            Application app = (Application) appContext;
            // ImFacade is initialised before each new restore; a ProtocolException from the config
            // reaches the callback, and no handler is created.
            ImConfig provider = createAuthProvider(config);
            ImFacade.init(app, provider);
        } catch (ProtocolException e) {
            callback.onError(e);
            return;
        }

        // A new generation or a different SDK user resets SDK state and cancels earlier waiters
        // before the new handler is installed. For example, lastSessionId 2 with generation 3
        // resets; 3 and 3 with the same user keeps the existing state.
        if (lastSessionId != generation || !userId.equals(ImFacade.getCurrentUserId())) {
            CompatHelper.resetFlags();
            cancelPendingRequests();
            ImFacade.reset();
        }
        lastSessionId = generation;
        MultiplexedHandler handler = new MultiplexedHandler(generation, callback);
        pendingRequest = handler;
        User user = session.user;
        User snapshot = user;
        LoginCallback2 listener = new LoginCallback2(this, handler, generation, 0);
        SdkRuntime current;
        // ImFacade.instance is read under the class lock. With no instance yet, the listener is
        // posted to the main thread in a DeferredAction instead of calling restoreSession.
        synchronized (ImFacade.class) {
            current = ImFacade.instance;
        }
        if (current == null) {
            MainThreadExecutor.mainThread.post(new DeferredAction(26, listener));
        } else {
            ((ChatClient) current.fourth).restoreSession(snapshot, listener);
        }
    }

    /**
     * The first ImConfig built is cached and returned on later calls, so a config passed
     * afterwards does not change the URL. The method is synchronized so two callers cannot both
     * build one.
     */
    public final synchronized ImConfig createAuthProvider(AuthConfig config) {
        ImConfig provider = cachedAuthProvider;
        if (provider != null) {
            return provider;
        }
        // Throws NullPointerException with the message authProvider if the field is null.
        ImAuthProvider client = Objects.requireNonNull(authProvider, "authProvider");
        String url = sessionStore.resolveWebSocketUrl(config);
        if (url == null) {
            url = null;
        }
        provider = new ImConfig(url, client);
        cachedAuthProvider = provider;
        return provider;
    }
}

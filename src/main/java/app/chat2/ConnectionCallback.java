/*
 * Handles the outcome of one authentication attempt started for a given ChatClient generation.
 * Both paths first check under chatClient.lock that the client still has the same generation and
 * an expected state, and silently drop results that no longer match. Success moves state 4 to 5,
 * may start state restoration, then hands the session to onSessionReady and opens the transport.
 * Failure either returns to state 3 for a retry or drops to state 7, and in both cases clears
 * pending work. Every listener, restorer and transport call runs after the lock is released, using
 * values captured inside it.
 */
package app.chat2;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import app.auth.User;
import app.session.SessionTask;

public final class ConnectionCallback implements AuthResultCallback {
    public final ChatClient owner;
    public final long generation;

    public ConnectionCallback(ChatClient chatClient, long generation) {
        this.owner = chatClient;
        this.generation = generation;
    }

    @Override
    public final void onSuccess(SessionTask sessionTask) {
        ChatClient chatClient = this.owner;
        long j = this.generation;
        String str;
        boolean z;
        synchronized (chatClient.lock) {
            if (chatClient.generation != j || chatClient.state != 4) {
                return;
            }
            chatClient.pendingTask = sessionTask;
            str = ((User) sessionTask.target).userId;
            z = false;
            chatClient.resumeInProgress = false;
            chatClient.resumeDelay = 0L;
            chatClient.state = 5;
            // Restoration runs only when there is no cached login; the flag is captured here and
            // acted on outside the lock.
            if (chatClient.cachedLogin == null) {
                z = true;
            }
        }
        if (z) {
            chatClient.stateRestorer.restore(j, chatClient.clientId, str, new ChatResultCallback(chatClient, j, str));
        }
        chatClient.onSessionReady(j, sessionTask);
        SendCallback sendCallback = new SendCallback(chatClient, j);
        Transport transport = chatClient.transport;
        // The transport connects last, after onSessionReady, with a SendCallback bound to the same
        // generation.
        transport.connect(j, chatClient.clientId, sessionTask, sendCallback, false);
    }

    @Override
    public final void onFailure(Throwable th) {
        ChatClient chatClient = this.owner;
        long j = this.generation;
        ProtocolException protocolException = ChatClient.toProtocolException(th);
        ConnectionObserver observer;
        ArrayList arrayList;
        synchronized (chatClient.lock) {
            int currentState = chatClient.state;
            if (chatClient.generation != j || (currentState != 4 && currentState != 5)) {
                return;
            }
            observer = null;
            chatClient.pendingTask = null;
            chatClient.activeSession = null;
            chatClient.lastSessionId = -1L;
            boolean retrying = false;
            if (chatClient.cachedLogin != null) {
                boolean fatal;
                // The switch uses enum ordinals, so reordering ErrorCode changes which codes count
                // as fatal. Example with a cached login: ordinal 2 goes back to state 3, while
                // ordinal 7 drops to state 7.
                switch (protocolException.code.ordinal()) {
                    case 4:
                    case 7:
                    case 11:
                    case 12:
                    case 13:
                        fatal = true;
                        break;
                    default:
                        fatal = false;
                        break;
                }
                // Errors that are not fatal keep the cached login and go back to retrying
                if (!fatal) {
                    chatClient.state = 3;
                    chatClient.lastError = ChatClient.retryPendingError();
                    observer = chatClient.connectionObserver;
                    retrying = true;
                }
            }
            // Fatal errors, and any error when there is no cached login, discard the login, the
            // home cache, the store and the known peers.
            if (!retrying) {
                chatClient.state = 7;
                chatClient.cachedLogin = null;
                chatClient.lastError = protocolException;
                ((AtomicReference) chatClient.homeCache.reference).set(null);
                chatClient.store.clear();
                chatClient.knownPeers.clear();
            }
            chatClient.pendingSendCount = 0;
            chatClient.pendingAckCount = 0;
            chatClient.flushing = false;
            chatClient.inFlight.clear();
            chatClient.cancelTimers();
            // Pending callbacks are copied and cleared under the lock, then completed outside it
            // with the original exception, even on the retry path.
            ArrayList pending = chatClient.pendingCallbacks;
            arrayList = new ArrayList<>(pending);
            pending.clear();
        }
        chatClient.notifyHomeChanged();
        chatClient.notifyStateChanged();
        if (observer != null) {
            // The observer gets the retry-pending error, not the original exception, and is only
            // set on the retry path.
            observer.onConnectionError(ChatClient.retryPendingError());
        }
        chatClient.completeCallbacks(j, arrayList, protocolException);
    }
}

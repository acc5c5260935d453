/*
 * Keeps at most one realtime socket attempt for the newest generation and authenticates it before
 * passing events on. connect builds an auth command, opens the socket through the dispatcher and
 * arms a connect timeout. onSocketOpen then sends the command, and onMessage accepts
 * connection.ready, turns connection.error into a failure and forwards later events to the owner's
 * ChatClient task queue. Every callback first checks under lock that its ConnectionState is still
 * current and not retired, so late callbacks from replaced attempts are dropped. Failures go
 * through failConnection, which retires the attempt and either schedules a backoff retry for the
 * pending request or ends in the terminal state.
 */
package app.chat2;

import app.dispatch.ConnectionReady;
import java.util.Objects;
import app.chat.RealtimeProtocol;

/** Owns the realtime WebSocket connection, its authentication handshake and reconnect backoff. */
public final class WebSocketManager {

    private static final int STATE_IDLE = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_AUTHENTICATING = 3;
    private static final int STATE_AUTHENTICATED = 4;
    private static final int STATE_RETRYING = 5;
    private static final int STATE_TERMINAL = 6;

    /**
     * Delay given to timeoutScheduler when scheduleTimeout arms the timer for a new attempt;
     * onMessage detaches and cancels that timer once connection.ready is accepted.
     */
    private static final long CONNECT_TIMEOUT_MILLIS = 3_000L;
    /**
     * Upper bound of the backoff in failConnection: successive delays go 1000, 2000, then 3000 ms
     * for every later failure.
     */
    private static final long MAX_RETRY_DELAY_MILLIS = 3_000L;

    /**
     * Guards the mutable fields below; most methods copy what they need under it and call
     * schedulers, sockets and task queues after releasing it.
     */
    public final Object lock = new Object();
    public final ChatSdkDispatcher dispatcher;
    public final DelayedTaskScheduler retryScheduler;
    public final DelayedTaskScheduler timeoutScheduler;
    public final RetryPolicy retryPolicy;

    public int state = STATE_IDLE;
    /**
     * Code here only raises this value; requests and connections from lower generations are
     * ignored or retired.
     */
    public long generation;
    /**
     * Incremented under lock for every auth and typing request id, so ids built by this manager
     * carry distinct suffixes.
     */
    public long sendCounter;
    /**
     * The request that a reconnect or retry reuses; connect without replaceGeneration continues
     * only while its client is still this object.
     */
    public SocketRequest pendingClient;
    /**
     * The attempt whose callbacks are honoured; a callback holding any other ConnectionState, or
     * one whose connected flag is set, returns without effect.
     */
    public ConnectionState current;
    /**
     * Non-null while a backoff retry is scheduled or being scheduled; reconnectIfPending requires
     * it.
     */
    public RetryHandle retryHandle;
    /**
     * Consecutive failures of the pending request; it picks the backoff step in failConnection and
     * resets on connection.ready or a new request.
     */
    public int retryCount;

    public WebSocketManager(ChatSdkDispatcher dispatcher) {
        // Retries and timeouts use the same Schedulers.SCHEDULER instance; if it is null,
        // construction fails with NullPointerException.
        DelayedTaskScheduler scheduler = Schedulers.SCHEDULER;
        RetryPolicy policy = RetryPolicy.INSTANCE;
        this.dispatcher = dispatcher;
        this.retryScheduler = Objects.requireNonNull(scheduler, "retryScheduler");
        this.timeoutScheduler = this.retryScheduler;
        this.retryPolicy = policy;
    }

    /**
     * Moves to a newer generation: retires the current attempt and forgets the pending request and
     * its retry timer when they belong to an older one, then resets state to idle.
     */
    public final void advanceGeneration(long newGeneration) {
        if (newGeneration < 0) {
            throw new IllegalArgumentException("generation cannot be negative");
        }
        ConnectionState staleConnection = null;
        Cancellable staleRetry = null;
        synchronized (lock) {
            if (newGeneration <= generation) {
                return;
            }
            generation = newGeneration;
            if (current != null && current.sessionId < newGeneration) {
                staleConnection = current;
                // Setting connected marks the attempt retired, so its socket and timer callbacks
                // stop at their staleness checks; disposeConnection closes it outside the lock.
                staleConnection.connected = true;
                current = null;
            }
            if (pendingClient != null && pendingClient.generation < newGeneration) {
                pendingClient = null;
                retryCount = 0;
                staleRetry = cancelRetryHandleLocked();
            }
            state = STATE_IDLE;
        }
        cancelQuietly(staleRetry);
        disposeConnection(staleConnection);
    }

    /**
     * Acts only when the current attempt or the pending request has exactly this generation. For
     * example, discardGeneration(4) with current at 4 and pendingClient at 5 retires the
     * connection and also clears pendingClient and its retry.
     */
    public final void discardGeneration(long generationToDiscard) {
        if (generationToDiscard < 0) {
            throw new IllegalArgumentException("generation cannot be negative");
        }
        ConnectionState staleConnection = null;
        Cancellable staleRetry = null;
        synchronized (lock) {
            boolean matchesCurrent = current != null && current.sessionId == generationToDiscard;
            boolean matchesPending = pendingClient != null
                    && pendingClient.generation == generationToDiscard;
            if (!matchesCurrent && !matchesPending) {
                return;
            }
            if (matchesCurrent) {
                staleConnection = current;
                staleConnection.connected = true;
                current = null;
            }
            pendingClient = null;
            retryCount = 0;
            staleRetry = cancelRetryHandleLocked();
            state = STATE_IDLE;
        }
        cancelQuietly(staleRetry);
        disposeConnection(staleConnection);
    }

    /**
     * Starts an attempt for client. With replaceGeneration it adopts client as the pending
     * request; otherwise it only continues a retry of the request already pending.
     */
    public final void connect(SocketRequest client, boolean replaceGeneration) {
        String authRequestId;
        synchronized (lock) {
            // For example, generation 3 with sendCounter at 4 gives "req_ws_3_5".
            authRequestId = "req_ws_" + client.generation
                    + "_" + (++sendCounter);
        }
        String authCommand;
        try {
            // Built before taking the lock; a ProtocolException here ends the generation through
            // rejectGeneration without opening a socket.
            authCommand = RealtimeProtocol.buildAuthCommand(authRequestId, (String) client.token);
        } catch (ProtocolException error) {
            rejectGeneration(client.generation, (SocketOwner) client.owner, error);
            return;
        }

        ConnectionState connection = new ConnectionState(
                client,
                client.generation,
                authRequestId,
                authCommand,
                (String) client.origin,
                (SocketOwner) client.owner,
                System.nanoTime());
        ConnectionState previous = null;
        Cancellable cancelSynchronously = null;

        synchronized (lock) {
            // A request older than the manager's generation is discarded silently.
            if (client.generation < generation) {
                return;
            }
            if (replaceGeneration) {
                generation = Math.max(generation, client.generation);
                pendingClient = client;
                retryCount = 0;
                cancelSynchronously = cancelRetryHandleLocked();
            } else if (pendingClient != client || client.generation != generation
                    || current != null) {
                // Without replaceGeneration the attempt continues only if client is still
                // pendingClient, its generation is current and no attempt is live.
                return;
            }
            previous = current;
            // Any previous attempt is retired here and closed by disposeConnection once the lock
            // is released.
            if (previous != null) {
                previous.connected = true;
            }
            current = connection;
            state = STATE_CONNECTING;
        }
        cancelQuietly(cancelSynchronously);
        disposeConnection(previous);

        SocketConnection socket;
        try {
            // Opening runs without the lock; a throw fails the attempt as retryable, which can
            // schedule a backoff retry.
            socket = dispatcher.openSocket(
                    (String) client.url,
                    new SocketCallback(this, connection, 7, false));
        } catch (Throwable error) {
            fail(connection, networkError("Unable to start WebSocket connection", error),
                    true, true);
            return;
        }

        boolean openedAfterSuperseded = false;
        synchronized (lock) {
            // The attempt may have been replaced or failed while the socket was opening; in that
            // case the new socket is cancelled instead of stored, and no timeout is armed.
            if (current != connection || connection.connected) {
                openedAfterSuperseded = true;
            } else {
                connection.socket = socket;
            }
        }
        if (openedAfterSuperseded) {
            cancelQuietly(socket);
        } else {
            scheduleTimeout(connection);
        }
    }

    public final boolean sendTyping(long clientGeneration, String conversationId, boolean active) {
        Objects.requireNonNull(conversationId, "conversationId");
        synchronized (lock) {
            if (clientGeneration < 0
                    || current == null
                    || current.sessionId != clientGeneration
                    || current.connected
                    || state != STATE_AUTHENTICATED
                    || current.dispatcher == null) {
                return false;
            }
            String command;
            String requestId = "req_typing_" + clientGeneration + "_" + (++sendCounter);
            try {
                command = RealtimeProtocol.buildTypingCommand(requestId, conversationId, active);
            } catch (ProtocolException error) {
                return false;
            }
            try {
                // The send runs under the lock, so a typing command cannot go out on an attempt at
                // the same moment another thread marks it retired. Every failure returns false;
                // only a null conversationId throws.
                return current.dispatcher.sendText(command);
            } catch (Throwable ignored) {
                return false;
            }
        }
    }

    /**
     * A stale socket is only marked closing. Otherwise the dispatcher is stored, state moves to
     * authenticating and the auth command is sent while the lock is held.
     */
    public static void onSocketOpen(WebSocketManager manager, ConnectionState connection,
            ChatSdkDispatcher socket) {
        ProtocolException sendFailure = null;
        synchronized (manager.lock) {
            if (manager.current != connection || connection.connected
                    || manager.state != STATE_CONNECTING) {
                socket.markClosing();
                return;
            }
            connection.dispatcher = socket;
            manager.state = STATE_AUTHENTICATING;
            try {
                if (!socket.sendText(connection.authCommand)) {
                    sendFailure = networkError("Unable to send WebSocket authentication command", null);
                }
            } catch (Throwable error) {
                sendFailure = networkError("Unable to send WebSocket authentication command", error);
            }
        }
        // A rejected or throwing send fails the attempt as retryable after the lock is released.
        if (sendFailure != null) {
            manager.fail(connection, sendFailure, true, true);
        }
    }

    /**
     * Parsing happens before locking, and a frame that cannot be parsed fails the attempt without
     * retry. Each frame is then connection.ready, connection.error or an application event, and
     * each is valid only in certain states.
     */
    public static void onMessage(WebSocketManager manager, ConnectionState connection, String text) {
        RealtimeEvent parsed;
        try {
            parsed = RealtimeProtocol.parseEvent(text);
        } catch (ProtocolException error) {
            manager.fail(connection, error, false, true);
            return;
        }

        RealtimeEvent event = null;
        ConnectionReady ready = null;
        ProtocolException failure = null;
        boolean retryable = false;
        Cancellable cancelOutsideLock = null;
        synchronized (manager.lock) {
            if (manager.current != connection || connection.connected) {
                return;
            }
            try {
                if ("connection.ready".equals(parsed.type)) {
                    if (manager.state != STATE_AUTHENTICATING) {
                        throw protocolError("connection.ready arrived outside authentication");
                    }
                    ready = RealtimeProtocol.parseConnectionReady(parsed);
                    // The reply must carry connection.url as its request id and connection.origin
                    // as its user id; either mismatch becomes a non-retryable failure through the
                    // catch below.
                    if (!connection.url.equals((String) ready.requestId)) {
                        throw protocolError("connection.ready request_id does not match");
                    }
                    if (!connection.origin.equals((String) ready.userId)) {
                        throw protocolError("connection.ready user_id does not match the session");
                    }
                    try {
                        // Heartbeats start at the interval the server sent; a failure here also
                        // reaches the catch below and is therefore not retried.
                        Objects.requireNonNull(connection.dispatcher, "ready connection").startHeartbeat(
                                ready.heartbeatInterval);
                    } catch (Throwable error) {
                        throw networkError("Unable to start WebSocket Ping frames", error);
                    }
                    manager.state = STATE_AUTHENTICATED;
                    manager.retryCount = 0;
                    // The connect timeout is detached here and cancelled after the lock, so it is
                    // not left armed once the attempt is authenticated.
                    cancelOutsideLock = connection.cancelable;
                    connection.cancelable = null;
                } else if ("connection.error".equals(parsed.type)) {
                    if (manager.state != STATE_AUTHENTICATING && manager.state != STATE_AUTHENTICATED) {
                        throw protocolError("connection.error arrived before the connection opened");
                    }
                    ConnectionError serverError = RealtimeProtocol.parseConnectionError(parsed);
                    String requestId = (String) serverError.requestId;
                    // A missing request id is accepted; only a present, different one is rejected.
                    if (requestId != null
                            && !connection.url.equals(requestId)) {
                        throw protocolError("connection.error request_id does not match");
                    }
                    ErrorCode code = ErrorCode.UNKNOWN_SERVER_ERROR;
                    // A linear search maps the server's numeric code onto ErrorCode.serverCode;
                    // unmatched codes fall back to UNKNOWN_SERVER_ERROR.
                    for (ErrorCode item : ErrorCode.values()) {
                        if (item.serverCode == serverError.code) {
                            code = item;
                            break;
                        }
                    }
                    failure = new ProtocolException(
                            code, (String) serverError.message, null, serverError.code);
                    // A retry happens only if the server marks the error retryable and the mapped
                    // code's category is not 3.
                    retryable = serverError.retryable
                            && code.category != 3;
                } else {
                    if (manager.state != STATE_AUTHENTICATED) {
                        throw protocolError("Application event arrived before connection.ready");
                    }
                    event = parsed;
                }
            } catch (ProtocolException error) {
                failure = error;
                retryable = false;
            }
        }

        cancelQuietly(cancelOutsideLock);
        // At most one outcome runs after the lock: the failure, the ready notification or the
        // event hand-off.
        if (failure != null) {
            manager.fail(connection, failure, retryable, true);
        } else if (ready != null) {
            manager.dispatchReady(connection, connection.owner);
        } else if (event != null) {
            manager.dispatchEvent(connection, connection.owner, event);
        }
    }

    /**
     * Reconnects the pending request after the socket is lost, but only before authentication
     * completes. Retirement, a reset retryCount and the retrying state are set under the lock, and
     * connect then passes its retry check because current is null.
     */
    public final void onSocketLost(long clientGeneration) {
        if (clientGeneration < 0) {
            throw new IllegalArgumentException("generation cannot be negative");
        }
        SocketRequest retryClient = null;
        ConnectionState staleConnection = null;
        Cancellable staleRetry = null;
        synchronized (lock) {
            if (pendingClient == null
                    || pendingClient.generation != clientGeneration
                    || clientGeneration != generation
                    || state == STATE_AUTHENTICATED) {
                return;
            }
            retryClient = pendingClient;
            if (current != null) {
                staleConnection = current;
                staleConnection.connected = true;
                current = null;
            }
            staleRetry = cancelRetryHandleLocked();
            retryCount = 0;
            state = STATE_RETRYING;
        }
        cancelQuietly(staleRetry);
        disposeConnection(staleConnection);
        connect(retryClient, false);
    }

    /**
     * Same as onSocketLost, except that it also acts while the attempt is authenticated.
     */
    public final void onSocketFailed(long clientGeneration) {
        if (clientGeneration < 0) {
            throw new IllegalArgumentException("generation cannot be negative");
        }
        SocketRequest retryClient = null;
        ConnectionState staleConnection = null;
        Cancellable staleRetry = null;
        synchronized (lock) {
            if (pendingClient == null
                    || pendingClient.generation != clientGeneration
                    || clientGeneration != generation) {
                return;
            }
            retryClient = pendingClient;
            if (current != null) {
                staleConnection = current;
                staleConnection.connected = true;
                current = null;
            }
            staleRetry = cancelRetryHandleLocked();
            retryCount = 0;
            state = STATE_RETRYING;
        }
        cancelQuietly(staleRetry);
        disposeConnection(staleConnection);
        connect(retryClient, false);
    }

    /**
     * Skips a waiting backoff: when a retry timer is set and nothing is connected, the timer is
     * cancelled and the pending request reconnects at once, keeping retryCount.
     */
    public final void reconnectIfPending(long clientGeneration) {
        if (clientGeneration < 0) {
            throw new IllegalArgumentException("generation cannot be negative");
        }
        SocketRequest client = null;
        Cancellable staleRetry = null;
        synchronized (lock) {
            if (retryHandle == null
                    || pendingClient == null
                    || pendingClient.generation != clientGeneration
                    || clientGeneration != generation
                    || current != null) {
                return;
            }
            client = pendingClient;
            staleRetry = cancelRetryHandleLocked();
        }
        cancelQuietly(staleRetry);
        connect(client, false);
    }

    /**
     * Arms the connect timeout; if scheduling throws, the attempt fails as retryable.
     */
    public final void scheduleTimeout(ConnectionState connection) {
        Cancellable cancelable;
        try {
            cancelable = timeoutScheduler.schedule(
                    new ChatRequestTask(
                            this,
                            7,
                            connection),
                    CONNECT_TIMEOUT_MILLIS);
        } catch (Throwable error) {
            fail(connection, networkError("Unable to schedule WebSocket connection timeout", error),
                    true, true);
            return;
        }

        boolean closeTimer = false;
        synchronized (lock) {
            // onMessage may have authenticated the attempt, or another path retired it, before the
            // timer existed; the fresh timer is then cancelled instead of stored.
            if (current != connection || connection.connected || state == STATE_AUTHENTICATED) {
                closeTimer = true;
            } else {
                connection.cancelable = cancelable;
            }
        }
        if (closeTimer) {
            cancelQuietly(cancelable);
        }
    }

    /**
     * Rechecks under lock because the attempt can be retired between onMessage releasing the lock
     * and this call, then queues a RefreshTask on the owner's ChatClient and ignores
     * RuntimeExceptions from submit.
     */
    public final void dispatchReady(ConnectionState connection, SocketOwner owner) {
        synchronized (lock) {
            if (current != connection || connection.connected || state != STATE_AUTHENTICATED) {
                return;
            }
        }
        try {
            ((ChatClient) owner.client).taskQueue.submit(
                    new RefreshTask(owner, owner.channel, owner.version));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Arms the retry timer for handle. If scheduling throws while handle is still the pending
     * retry, the pending request is dropped and the manager becomes terminal.
     */
    public final void scheduleRetry(RetryHandle handle, long delayMillis) {
        Cancellable cancelable;
        try {
            cancelable = retryScheduler.schedule(
                    new ChatRequestTask(
                            this,
                            8,
                            handle),
                    delayMillis);
        } catch (Throwable error) {
            // Scheduling failed: give up on this generation.
            synchronized (lock) {
                if (retryHandle == handle) {
                    retryHandle = null;
                    pendingClient = null;
                    retryCount = 0;
                    state = STATE_TERMINAL;
                }
            }
            return;
        }

        boolean close = false;
        synchronized (lock) {
            // cancelRetryHandleLocked may have replaced or cancelled handle while scheduling ran;
            // the new timer is then cancelled, and otherwise kept on the handle so a later cancel
            // can reach it.
            if (retryHandle != handle || handle.b) {
                close = true;
            } else {
                handle.c = cancelable;
            }
        }
        if (close) {
            cancelQuietly(cancelable);
        }
    }

    /**
     * A failure with no minimum wait supplied by the caller.
     */
    public final void fail(ConnectionState connection, ProtocolException error, boolean retryable,
            boolean closeSocket) {
        failConnection(connection, error, retryable, closeSocket, 0L);
    }

    /**
     * Retires connection at most once: the first call sets connected, and later calls for it
     * return. A positive retryDelayMillis is honoured only while connecting or authenticating.
     */
    public final void failConnection(ConnectionState connection, ProtocolException error,
            boolean retryable, boolean closeSocket, long retryDelayMillis) {
        RetryHandle handle = null;
        long delayMillis = 0L;
        SocketConnection socket = null;
        ChatSdkDispatcher dispatcherToDispose = null;
        SocketOwner owner = null;
        Cancellable cancelable = null;
        synchronized (lock) {
            if (current != connection || connection.connected) {
                return;
            }
            if (retryDelayMillis > 0L
                    && state != STATE_CONNECTING
                    && state != STATE_AUTHENTICATING) {
                return;
            }
            connection.connected = true;
            current = null;
            socket = connection.socket;
            cancelable = connection.cancelable;
            connection.cancelable = null;
            dispatcherToDispose = connection.dispatcher;
            owner = connection.owner;
            // A retry is planned only for a retryable failure of the still-pending request in the
            // current generation; anything else drops that request and ends in the terminal state.
            if (retryable && pendingClient == connection.user
                    && connection.sessionId == generation) {
                int previousFailures = retryCount;
                retryCount += 1;
                try {
                    // Only an int overflow of retryCount reaches here; the catch then makes the
                    // manager terminal.
                    if (retryCount <= 0) {
                        throw new IllegalArgumentException("consecutiveFailures must be positive");
                    }
                    // Exponential backoff starting at one second, capped at MAX_RETRY_DELAY_MILLIS.
                    long delay = Math.min(1000L << Math.min(previousFailures, 2),
                            MAX_RETRY_DELAY_MILLIS);
                    if (delay < 0) {
                        throw new IllegalArgumentException("Retry delay cannot be negative");
                    }
                    // connection.deadline holds a System.nanoTime reading, so the difference
                    // divided by 1,000,000 is in milliseconds.
                    long elapsedMillis = (System.nanoTime() - connection.deadline) / 1_000_000L;
                    // The wait is shortened by the time the attempt already took, or by
                    // retryDelayMillis if that is larger. For example, a second failure with a
                    // 2000 ms step and 1200 ms elapsed waits 800 ms, and elapsed time beyond the
                    // step gives 0.
                    delayMillis = Math.max(0L, delay - Math.max(0L,
                            Math.max(retryDelayMillis, Math.max(0L, elapsedMillis))));
                    handle = new RetryHandle(connection.user);
                    retryHandle = handle;
                    state = STATE_RETRYING;
                } catch (Throwable ignored) {
                    delayMillis = 0L;
                    handle = null;
                    pendingClient = null;
                    retryCount = 0;
                    state = STATE_TERMINAL;
                }
            } else {
                if (pendingClient == connection.user) {
                    pendingClient = null;
                    retryCount = 0;
                }
                state = STATE_TERMINAL;
            }
        }

        // Cleanup runs after the lock: the timer is always cancelled, while the socket and
        // dispatcher are closed only when closeSocket is set.
        cancelQuietly(cancelable);
        if (closeSocket) {
            cancelQuietly(socket);
            if (dispatcherToDispose != null) {
                try {
                    dispatcherToDispose.markClosing();
                } catch (RuntimeException ignored) {
                }
            }
        }
        // The failure is reported before the retry is scheduled; dispatchFailure accepts it
        // because state is now retrying or terminal and current is null.
        dispatchFailure(connection.sessionId, owner, error);
        if (handle != null) {
            scheduleRetry(handle, delayMillis);
        }
    }

    /**
     * Ends a generation whose auth command could not be built: the attempt, pending request and
     * retry are dropped and the error is reported, unless a newer generation already exists.
     */
    public final void rejectGeneration(long clientGeneration, SocketOwner owner,
            ProtocolException error) {
        ConnectionState staleConnection = null;
        Cancellable staleRetry = null;
        synchronized (lock) {
            if (clientGeneration < generation) {
                return;
            }
            generation = Math.max(generation, clientGeneration);
            if (current != null) {
                staleConnection = current;
                staleConnection.connected = true;
                current = null;
            }
            pendingClient = null;
            retryCount = 0;
            staleRetry = cancelRetryHandleLocked();
            state = STATE_TERMINAL;
        }
        cancelQuietly(staleRetry);
        disposeConnection(staleConnection);
        dispatchFailure(clientGeneration, owner, error);
    }

    /**
     * Forwards an application event only while the attempt is still current and authenticated; the
     * check is repeated because onMessage released the lock first.
     */
    public final void dispatchEvent(ConnectionState connection, SocketOwner owner,
            RealtimeEvent delivery) {
        synchronized (lock) {
            if (current != connection || connection.connected || state != STATE_AUTHENTICATED) {
                return;
            }
        }
        try {
            ((ChatClient) owner.client).taskQueue.submit(
                    new RealtimeEventTask(
                            owner, owner.channel, owner.version, delivery, 1));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Reports an error only when it belongs to the current generation, no attempt is live and the
     * state is terminal or retrying, so a connect started meanwhile suppresses it.
     */
    public final void dispatchFailure(long clientGeneration, SocketOwner owner,
            ProtocolException error) {
        synchronized (lock) {
            if (clientGeneration != generation || current != null
                    || (state != STATE_TERMINAL && state != STATE_RETRYING)) {
                return;
            }
        }
        try {
            ((ChatClient) owner.client).taskQueue.submit(
                    new RealtimeEventTask(owner, owner.channel, owner.version,
                            error, 4));
        } catch (RuntimeException ignored) {
        }
    }

    /** Marks the pending retry cancelled and returns its timer so it can be cancelled outside the lock. */
    public final Cancellable cancelRetryHandleLocked() {
        RetryHandle previous = retryHandle;
        retryHandle = null;
        // Returns null when no retry is pending, and cancelQuietly accepts null.
        if (previous == null) {
            return null;
        }
        previous.b = true;
        Cancellable timer = (Cancellable) previous.c;
        previous.c = null;
        return timer;
    }

    /**
     * Accepts null. It cancels the timeout and the socket and marks the dispatcher closing,
     * swallowing RuntimeExceptions so that one failure does not skip the rest.
     */
    public static void disposeConnection(ConnectionState connection) {
        if (connection == null) {
            return;
        }
        cancelQuietly(connection.cancelable);
        cancelQuietly(connection.socket);
        if (connection.dispatcher != null) {
            try {
                connection.dispatcher.markClosing();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Null-tolerant cancel that swallows RuntimeException; other Throwables still propagate.
     */
    public static void cancelQuietly(Cancellable cancelable) {
        if (cancelable == null) {
            return;
        }
        try {
            cancelable.cancel();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Network failures use server code 0, unlike connection.error failures, which carry the
     * server's code.
     */
    public static ProtocolException networkError(String message, Throwable cause) {
        return new ProtocolException(ErrorCode.NETWORK_ERROR, message, cause, 0);
    }

    public static ProtocolException protocolError(String message) {
        return new ProtocolException(ErrorCode.PROTOCOL_ERROR, message);
    }
}

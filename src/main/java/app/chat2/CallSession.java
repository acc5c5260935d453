package app.chat2;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;

import app.media.codec.SessionHolder;
import app.session.SessionTask;

/**
 * This device's side of 1:1 call signalling (POST /app/sdk/calls/*): it holds the current call and
 * its TRTC join parameters, sends the user's call actions and the upkeep requests (pulse while the
 * call is set up, heartbeat while it is active, confirm, credentials, connected), and ends a call
 * locally when its deadline passes with no word from the server. All state lives on one handler
 * thread, so it needs no lock. Every request carries the generation it was sent in; reset() starts
 * a new one, so replies of an older attempt are dropped where they arrive (AckTask, ErrorTask,
 * DispatchTask, CallbackTask).
 */
public final class CallSession {
    /**
     * Time given to the server past a deadline before the call is ended here: the server ends
     * timed-out calls itself, so the local end only covers a lost connection.
     */
    public static final long DEADLINE_GRACE_MS = 2000L;
    /** Delay before "connected" is sent again after a network failure. */
    public static final long CONNECTED_RETRY_MS = 1000L;

    public final Application app;
    /** Server base URL of the call requests and of the diagnostics reports. */
    public final String appId;
    /** Gives the IM auth session while logged in and connected, else null. */
    public final ConnectionController transport;
    public final ChatRequestBuilder callApi = new ChatRequestBuilder(0);
    /** This installation's id (DeviceInfo), sent as device_id with every call request. */
    public final String deviceId;
    public final Handler handler;
    public final CallTimerTask deadlineTask = new CallTimerTask(this, 0);
    public final CallTimerTask pulseTask = new CallTimerTask(this, 2);
    public final CallTimerTask heartbeatTask = new CallTimerTask(this, 3);
    public final CallTimerTask connectedRetryTask = new CallTimerTask(this, 4);

    public int generation;
    /** Generation in which the current call was started or received. */
    public int attemptId;
    /** The user's call request in flight (create, receive, accept, decline, cancel, hangup), or null. */
    public Cancellable pendingCancel;
    public DirectCall currentCall;
    /** TRTC join parameters of the current call, null until the server gives them. */
    public ProgressCallback progress;
    public CallListener listener;
    /** Server clock minus local clock, from the last reply or realtime event. */
    public long clockOffsetMillis;
    public long pulseIntervalMs = 5000L;
    public long heartbeatIntervalMs = 15000L;
    public boolean pulseSent;
    public boolean heartbeatSent;
    public boolean confirmSent;
    public boolean credentialsSent;
    public boolean connectedSent;
    public Cancellable connectedAction;
    /**
     * "connected" went out in this attempt. A reply clears connectedSent (CallbackTask 1), not this, so the
     * report goes again only after a failed one (scheduleConnectingTimeout) or in a new attempt (reset).
     */
    public boolean connectedReported;
    /** The call screen's media (TRTC) is up for the current call; "connected" reports it. */
    public boolean mediaConnected;
    /**
     * The current call was taken by another device of this user: it shows as ended here, and its
     * later server states only update callInfo.
     */
    public boolean answeredElsewhere;
    /** The server's copy of a call answered elsewhere, or null. */
    public DirectCall callInfo;

    public CallSession(Application app, String baseUrl, ConnectionController transport) {
        this.app = app;
        this.appId = baseUrl;
        this.transport = transport;
        this.deviceId = DeviceInfo.loadOrCreate(app).deviceId;
        HandlerThread thread = new HandlerThread("im-call-session");
        thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    /** Queues work on the session thread, behind what is already queued. */
    public void runOnHandler(Runnable task) {
        handler.post(task);
    }

    /** Whether a call is there and not ended. */
    public static boolean isLive(DirectCall call) {
        return call != null && call.state != CallState.ENDED;
    }

    /**
     * Starts a new attempt: replies of requests already sent are dropped from now on, the pending
     * request and every upkeep request are cancelled and the timers stop. Returns the new generation.
     */
    public int reset() {
        generation++;
        attemptId = generation;
        if (pendingCancel != null) {
            pendingCancel.cancel();
            pendingCancel = null;
        }
        if (connectedAction != null) {
            connectedAction.cancel();
            connectedAction = null;
        }
        pulseSent = false;
        heartbeatSent = false;
        confirmSent = false;
        credentialsSent = false;
        connectedSent = false;
        connectedReported = false;
        mediaConnected = false;
        progress = null;
        stopTimers();
        return generation;
    }

    /** A new attempt for a call about to be received; see reset. */
    public int nextAttemptId() {
        return reset();
    }

    public void stopTimers() {
        handler.removeCallbacks(deadlineTask);
        handler.removeCallbacks(pulseTask);
        handler.removeCallbacks(heartbeatTask);
        handler.removeCallbacks(connectedRetryTask);
    }

    /** A realtime call update: takes it like a reply's call, then drives the call on. */
    public void applyCall(DirectCall call) {
        takeCall(call);
        advance();
    }

    /**
     * Takes a call reply: the clock offset and upkeep intervals, the call, and join parameters
     * meant for the current call (the listener hears of them only when they differ from the known
     * ones, since every later reply repeats them).
     */
    public static void applySnapshot(CallSession session, CallSnapshot snapshot) {
        session.clockOffsetMillis = snapshot.serverTime - System.currentTimeMillis();
        session.pulseIntervalMs = snapshot.pulseIntervalMs;
        session.heartbeatIntervalMs = snapshot.heartbeatIntervalMs;
        session.takeCall(snapshot.call);
        ProgressCallback join = snapshot.credentials;
        DirectCall call = session.currentCall;
        if (join != null && isLive(call) && call.id.equals(join.callback) && !sameJoin(session.progress, join)) {
            session.progress = join;
            if (session.listener != null) {
                session.listener.onProgressChanged(join);
            }
        }
        session.advance();
    }

    /** Whether two join parameter sets enter the same room as the same user with the same signature. */
    public static boolean sameJoin(ProgressCallback known, ProgressCallback next) {
        return known != null && known.callback.equals(next.callback) && known.index == next.index
                && known.count == next.count && known.target.equals(next.target) && known.content.equals(next.content);
    }

    /**
     * Makes a server state of a call current when it is newer than the current one of the same call,
     * or belongs to a new call while none is live; a state of the same version only refreshes the
     * deadlines and leases, and never revives a call ended here. A call whose chosen device is another
     * one is shown as answered elsewhere. The listener hears of every change.
     */
    public void takeCall(DirectCall call) {
        DirectCall current = currentCall;
        if (answeredElsewhere && callInfo != null && callInfo.id.equals(call.id)) {
            if (call.version > callInfo.version) {
                callInfo = call;
            }
            return;
        }
        boolean sameCall = current != null && current.id.equals(call.id);
        if (sameCall) {
            if (call.version < current.version || current.state == CallState.ENDED) {
                return;
            }
            if (call.version == current.version) {
                currentCall = call;
                return;
            }
        } else if (isLive(current)) {
            return;
        } else if (progress != null && !call.id.equals(progress.callback)) {
            progress = null;
        }
        if (isLive(call) && call.selectedDeviceId != null && !call.selectedDeviceId.equals(deviceId)) {
            answeredElsewhere = true;
            callInfo = call;
            call = call.markEnded(System.currentTimeMillis(), "answered_elsewhere");
        }
        currentCall = call;
        if (call.state == CallState.ENDED) {
            mediaConnected = false;
            progress = null;
        }
        if (listener != null) {
            listener.onCallChanged(call);
        }
    }

    /**
     * Sends what the current state still needs from this device and re-arms the timers: the caller
     * confirms an answered call, both sides fetch the TRTC credentials once the call connects, and
     * "connected" goes out once the media is up; pulse ticks run while the call is set up, heartbeat
     * ticks while it is active.
     */
    public void advance() {
        stopTimers();
        DirectCall call = currentCall;
        if (!isLive(call)) {
            return;
        }
        if (call.state == CallState.ANSWERING && call.selfRole == CallRole.CALLER && !confirmSent
                && sendUpkeep("confirm")) {
            confirmSent = true;
        }
        boolean connecting = call.state == CallState.CONNECTING || call.state == CallState.ACTIVE;
        if (connecting && progress == null && !credentialsSent && sendUpkeep("credentials")) {
            credentialsSent = true;
        }
        if (call.state == CallState.CONNECTING && mediaConnected) {
            sendConnected();
        }
        scheduleDeadline();
        if (call.state == CallState.ACTIVE) {
            handler.postDelayed(heartbeatTask, heartbeatIntervalMs);
        } else {
            handler.postDelayed(pulseTask, pulseIntervalMs);
        }
    }

    /**
     * Sends an upkeep action of the current call in this generation; the reply is applied like any
     * other, and a failure is reported as recovered (the call goes on). Returns false when there is
     * no call or no session to send it in.
     */
    public boolean sendUpkeep(String action) {
        DirectCall call = currentCall;
        SessionTask session = transport.getSession();
        if (!isLive(call) || session == null) {
            return false;
        }
        callApi.callAction(appId, session, action, call.id, deviceId,
                new SessionListener(this, generation, false, action, null, true));
        return true;
    }

    /** Sends "connected" for the current call unless one is in flight or was answered; CallbackTask 1/2 get the reply. */
    public void sendConnected() {
        DirectCall call = currentCall;
        SessionTask session = transport.getSession();
        if (!isLive(call) || call.state != CallState.CONNECTING || connectedSent || connectedReported || session == null) {
            return;
        }
        connectedSent = true;
        connectedReported = true;
        connectedAction = callApi.callAction(appId, session, "connected", call.id, deviceId,
                new SessionHolder(this, generation));
    }

    /**
     * "connected" failed for want of network: the connecting deadline stays armed, so a call whose
     * media never gets confirmed still ends, and the report is tried again shortly.
     */
    public void scheduleConnectingTimeout() {
        scheduleDeadline();
        connectedReported = false;
        handler.removeCallbacks(connectedRetryTask);
        handler.postDelayed(connectedRetryTask, CONNECTED_RETRY_MS);
    }

    /** Server time by which the current state must move on: ring, answer, connect or lease deadline. */
    public static Long deadlineOf(DirectCall call) {
        switch (call.state) {
            case RINGING:
                return call.ringDeadlineAt;
            case ANSWERING:
                return call.answerExpiresAt;
            case CONNECTING:
                return call.connectExpiresAt;
            case ACTIVE:
                return call.selfLeaseExpiresAt;
            default:
                return null;
        }
    }

    public void scheduleDeadline() {
        handler.removeCallbacks(deadlineTask);
        DirectCall call = currentCall;
        Long deadline = isLive(call) ? deadlineOf(call) : null;
        if (deadline != null) {
            long delay = deadline - clockOffsetMillis - System.currentTimeMillis() + DEADLINE_GRACE_MS;
            handler.postDelayed(deadlineTask, Math.max(0L, delay));
        }
    }

    /** The current state's deadline passed with no newer state from the server: the call ends here. */
    public void onDeadline() {
        DirectCall call = currentCall;
        Long deadline = isLive(call) ? deadlineOf(call) : null;
        if (deadline == null) {
            return;
        }
        if (System.currentTimeMillis() + clockOffsetMillis < deadline + DEADLINE_GRACE_MS) {
            scheduleDeadline();
            return;
        }
        String reason;
        if (call.state == CallState.RINGING) {
            reason = "ring_timeout";
        } else if (call.state == CallState.ACTIVE) {
            reason = "connection_lost";
        } else {
            reason = "timeout";
        }
        reset();
        endLocally(call, reason);
    }

    /** Shows a call as ended here for a reason of this device, and tells the listener. */
    public void endLocally(DirectCall call, String reason) {
        stopTimers();
        mediaConnected = false;
        progress = null;
        currentCall = call.markEnded(System.currentTimeMillis(), reason);
        if (listener != null) {
            listener.onCallChanged(currentCall);
        }
    }

    /**
     * A call action of the user (accept, decline, cancel, hangup) on the current call; user marks it
     * as the request that holds pendingCancel. Accepting waits for a pending request to finish; the
     * other actions end the call, so they replace whatever is in flight and show the call as ended
     * at once (reason local_hangup, which plays no end tone), whatever the server answers.
     */
    public void performAction(String action, boolean user, ErrorCallback callback) {
        DirectCall call = currentCall;
        SessionTask session = transport.getSession();
        if (session == null) {
            callback.onError(new ProtocolException(ErrorCode.NOT_LOGGED_IN, "A call action requires a ready session"));
            return;
        }
        if (!isLive(call)) {
            callback.onError(new ProtocolException(ErrorCode.CALL_NOT_FOUND, "There is no call in progress"));
            return;
        }
        boolean ending = !"accept".equals(action);
        if (pendingCancel != null && !ending) {
            callback.onError(new ProtocolException(ErrorCode.CALL_STATE_CONFLICT, "A call action is already in progress"));
            return;
        }
        int token = ending ? reset() : generation;
        Cancellable request = callApi.callAction(appId, session, action, call.id, deviceId,
                new SessionListener(this, token, user, action, callback, false));
        if (user) {
            pendingCancel = request;
        }
        if (ending) {
            endLocally(call, "local_hangup");
        }
    }

    /** Reports a failed call request or update to the server's diagnostics; recovered = the call went on. */
    public void reportError(ProtocolException error, String phase, boolean recovered) {
        SessionTask session = transport.getSession();
        if (session != null) {
            ChatDiagnostics.reportCallError(appId, session, phase, currentCall, recovered, null, error);
        }
    }
}

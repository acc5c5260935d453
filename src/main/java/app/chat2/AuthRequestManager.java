/*
 * Serializes authentication requests so that only one is current at a time. Each request is keyed
 * by a non-negative generation and a conversation id. requestAuth starts a request, joins a
 * matching in-flight one, or parks a newer one in the single pending slot. completeRequest
 * delivers results and then promotes the pending request through startRequest. The generation, the
 * current and pending requests, and each request's callback list are all read and changed under
 * lock, while callbacks and provider calls run outside it. A higher generation, from
 * advanceGeneration or a newer requestAuth, cancels older requests and drops their callbacks
 * without notifying them.
 */
package app.chat2;

import app.auth.AuthTask;
import app.auth.HostApiClient;
import app.auth.ImAuthProvider;
import app.dispatch.TaskDispatcher;
import app.image.MultiTypeHandler;
import app.request.AuthRequest;
import app.session.SessionTask;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AuthRequestManager {
    public final ImAuthProvider provider;
    /**
     * The constructor fixes this at 15 000 ms; every started request schedules its timeout task
     * with this delay.
     */
    public final long timeoutMillis;
    public final DelayedTaskScheduler scheduler;
    public final MultiTypeHandler retryPolicy;
    public final Object lock = new Object();
    /**
     * This is the highest generation seen, and it never decreases: every assignment is guarded by
     * a greater-than or max comparison.
     */
    public long generation;
    /**
     * This is the request handed to the provider; completeRequest and startRequest act only on
     * this exact object.
     */
    public AuthRequest currentRequest;
    /**
     * At most one request waits here for the current one to finish, and a newer generation
     * replaces it.
     */
    public AuthRequest pendingRequest;

    public AuthRequestManager(ImAuthProvider provider) {
        DelayedTaskScheduler scheduler = ConversationExecutors.scheduler;
        MultiTypeHandler retryPolicy = new MultiTypeHandler(18);
        this.provider = Objects.requireNonNull(provider, "provider");
        this.timeoutMillis = 15_000L;
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.retryPolicy = retryPolicy;
    }

    /**
     * Raises the generation floor without starting anything, and equal or lower values are
     * ignored. Example: the floor is 3, the current request is at 3 and the pending one at 4;
     * advanceGeneration(5) marks the current one cancelled, clears its callbacks and discards the
     * pending one.
     */
    public void advanceGeneration(long value) {
        if (value < 0) throw new IllegalArgumentException(
                "generation cannot be negative");
        synchronized (lock) {
            if (value <= generation) return;
            generation = value;
            if (currentRequest != null && currentRequest.generation < value) {
                // The current request keeps running, but the flag makes its completion deliver
                // nothing to its callers.
                currentRequest.cancelled = true;
                currentRequest.callbacks.clear();
            }
            if (pendingRequest != null && pendingRequest.generation < value) {
                pendingRequest.callbacks.clear();
                pendingRequest = null;
            }
        }
    }

    /**
     * Acts only while request is still current, so late or duplicate results for a replaced
     * request are dropped. Callbacks are collected under lock but invoked after it is released.
     * They are collected only when the request was neither cancelled nor overtaken by a newer
     * generation. A non-null response means success; otherwise error must be non-null.
     */
    public void completeRequest(AuthRequest request, SessionTask response, Throwable error) {
        var callbacks = new ArrayList<AuthResultCallback>();
        AuthRequest next = null;
        synchronized (lock) {
            if (currentRequest != request) return;
            // Cancelling the stored timeout task keeps it from firing for a request that has
            // already finished.
            var timeout = (Cancellable) request.timeout;
            if (timeout != null) {
                timeout.cancel();
                request.timeout = null;
            }
            currentRequest = null;
            if (!request.cancelled && request.generation >= generation) {
                callbacks.addAll(request.callbacks);
            }
            request.callbacks.clear();
            if (pendingRequest != null) {
                next = pendingRequest;
                pendingRequest = null;
                currentRequest = next;
            }
        }
        // The pending request is started before the callbacks run, so a slow callback cannot delay
        // it.
        if (next != null) startRequest(next);
        for (var callback : callbacks) {
            // A RuntimeException from one callback is swallowed, so the remaining callbacks are
            // still notified.
            try {
                if (response != null) callback.onSuccess(response);
                else {
                    Objects.requireNonNull(error, "error");
                    callback.onFailure(error);
                }
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * The compareAndSet on completed means failure is applied at most once per request; a request
     * already marked completed returns here. A null error is replaced by an AUTH_INVALID
     * ProtocolException, so completeRequest always receives a cause.
     */
    public void failRequest(AuthRequest request, Throwable error) {
        if (!((AtomicBoolean) request.completed).compareAndSet(false, true)) return;
        completeRequest(request, null, error == null
                ? new ProtocolException(ErrorCode.AUTH_INVALID,
                "AuthProvider returned a null error")
                : error);
    }

    /**
     * Failures reach callback directly and are never thrown. Under lock, the cases are: no current
     * request starts a new one; the same generation and key joins the current callbacks; the same
     * generation with another key is a conflict. A higher generation cancels the current request
     * and fills, joins or conflicts with the pending slot.
     */
    public void requestAuth(long generation, String conversationId, AuthResultCallback callback) {
        if (generation < 0) {
            var failure = new ProtocolException(ErrorCode.AUTH_INVALID,
                    "Auth generation cannot be negative");
            try {
                callback.onFailure(failure);
            } catch (RuntimeException ignored) {
            }
            return;
        }
        AuthRequest active = null;
        boolean conflict = false;
        synchronized (lock) {
            // A generation below the floor is dropped silently, and the callback is never invoked.
            if (generation < this.generation) return;
            if (currentRequest == null) {
                this.generation = Math.max(this.generation, generation);
                active = new AuthRequest(generation, conversationId, callback);
                currentRequest = active;
            } else if (currentRequest.generation == generation
                    && Objects.equals(currentRequest.key, conversationId)) {
                currentRequest.callbacks.add(callback);
            } else if (generation >= currentRequest.generation) {
                if (generation == currentRequest.generation) conflict = true;
                else {
                    var superseded = currentRequest;
                    this.generation = generation;
                    superseded.cancelled = true;
                    superseded.callbacks.clear();
                    // A pending request at this generation is kept: a matching key joins it, and
                    // another key is reported as a conflict.
                    if (pendingRequest != null
                            && generation <= pendingRequest.generation) {
                        if (pendingRequest.generation == generation
                                && Objects.equals(pendingRequest.key, conversationId)) {
                            pendingRequest.callbacks.add(callback);
                        } else if (generation == pendingRequest.generation) conflict = true;
                    } else {
                        // A lower pending request is dropped, its callbacks unnotified, and
                        // replaced by the new one.
                        if (pendingRequest != null) pendingRequest.callbacks.clear();
                        pendingRequest = new AuthRequest(generation, conversationId,
                                callback);
                    }
                }
            }
        }
        if (conflict) {
            try {
                callback.onFailure(new ProtocolException(ErrorCode.AUTH_INVALID,
                        "Conflicting auth request in the same generation"));
            } catch (RuntimeException ignored) {
            }
        }
        // The new request starts outside the lock, so the provider call never runs while lock is
        // held.
        if (active != null) startRequest(active);
    }

    /**
     * Runs the request that became current. One already cancelled is completed at once with a
     * superseded failure. Otherwise a timeout task is scheduled and the provider's client is asked
     * to run the auth work, and anything thrown on the way goes through failRequest.
     */
    public void startRequest(AuthRequest request) {
        boolean cancelled;
        synchronized (lock) {
            if (currentRequest != request) return;
            // The compareAndSet makes sure the superseded failure is delivered only if the request
            // was not already marked completed.
            cancelled = request.cancelled
                    && ((AtomicBoolean) request.completed).compareAndSet(false, true);
        }
        if (cancelled) {
            completeRequest(request, null,
                    new ProtocolException(ErrorCode.AUTH_INVALID,
                            "Auth request was superseded"));
            return;
        }
        Cancellable timeout;
        try {
            timeout = scheduler.schedule(new TaskDispatcher(this, 18, request),
                    timeoutMillis);
        } catch (Throwable e) {
            failRequest(request, new ProtocolException(ErrorCode.AUTH_INVALID,
                    "Unable to schedule AuthProvider timeout", e, 0));
            return;
        }
        // Completion may have happened while the task was being scheduled; in that case the new
        // timeout is cancelled instead of stored, so no task outlives the request.
        synchronized (lock) {
            if (currentRequest == request && !((AtomicBoolean) request.completed).get()) {
                request.timeout = timeout;
            } else timeout.cancel();
        }
        // Skips the provider call when the request has already been marked completed.
        if (((AtomicBoolean) request.completed).get()) return;
        try {
            var holder = provider;
            var resultCallback = new TaskCallback(this, 0, request);
            var client = (HostApiClient) holder.client;
            // The client's current generation is read right before submission and passed along
            // with the task.
            long sequence = client.currentGeneration();
            // Hands the auth request to the session client along with its sequence number.
            client.runAsync(new SessionTask(holder, sequence, resultCallback, 2),
                    new AuthTask(client, 2));
        } catch (Throwable e) {
            failRequest(request, e);
        }
    }

}

/*
 * Reads and tears down the session of a shared ChatClient, checking and copying its state under
 * connection.lock and acting on it only after the lock is released. getSession hands out the
 * active session only in state 6. disconnect either cancels a pending request (state 3) or
 * acknowledges and clears a live session (state 6), and then always flushes ImFacade runnables.
 */
package app.chat2;

import app.auth.ResponseFrame;
import app.session.SessionTask;

public final class ConnectionController {
    public final ChatClient connection;

    public ConnectionController(ChatClient connection) {
        this.connection = connection;
    }

    /**
     * Returns null in every state but 6, so callers never see a session left over from an earlier
     * connection.
     */
    public SessionTask getSession() {
        synchronized (connection.lock) {
            return connection.state == 6 ? connection.activeSession : null;
        }
    }

    public void disconnect() {
        // The labelled block lets the locked check skip straight to the flush when there is
        // nothing to tear down.
        disconnect:
        {
            long sequence;
            ConversationSession conversation = null;
            // Only decisions and copies are made under the lock; sending, acknowledging and
            // cleanup run after it is released.
            synchronized (connection.lock) {
                // A negative sequence means only the pending request is closed.
                if (connection.state == 3 && connection.pendingFrame != null) {
                    sequence = -1L;
                } else {
                    if (connection.state != 6 || connection.activeSession == null
                            || connection.transport.getConnection() == null) {
                        break disconnect;
                    }
                    sequence = connection.lastSequence;
                    if (connection.conversationAttached) {
                        conversation = connection.attachedConversation;
                    }
                }
            }
            if (sequence < 0) {
                connection.sendFrame(new ResponseFrame(2));
            } else {
                // Order matters here: the last sequence is acknowledged before pending state and
                // subscriptions are cleared, and the reconnect is scheduled only after the local
                // frame is dispatched.
                connection.sequenceTracker.acknowledge(sequence);
                connection.clearPendingState();
                connection.clearSubscriptions();
                if (conversation != null) {
                    conversation.checkPendingLoad();
                }
                connection.dispatchFrame(new ResponseFrame(2), false);
                connection.scheduleReconnect();
            }
        }
        // Runs on all three paths, including the early break.
        ImFacade.flushRunnables();
    }
}

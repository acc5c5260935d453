/*
 * Brings a ChatClient back into service. The client is first marked as started, and onFirstStart
 * runs only the first time. A ready client with a cached login is then restarted. A connected
 * client in state 6 has its open chat re-attached and refreshed, and its sync resumed. Any other
 * state stops after the start step.
 */
package app.chat2;

import app.auth.ResponseFrame;

public final class SessionResumer {
    public final ChatClient core;

    public SessionResumer(ChatClient core) {
        this.core = core;
    }

    public void resumeSession() {
        boolean wasStarted = false;
        boolean session2JustStarted = false;
        long sessionId = -1L;
        ConversationSession activeSession = null;
        boolean readyAlready = false;
        // The started flag is read and set under one lock, so only one caller ever sees wasStarted
        // false and runs onFirstStart.
        synchronized (core.lock) {
            wasStarted = core.started;
            session2JustStarted = !wasStarted;
            core.started = true;
        }
        if (!wasStarted) {
            core.onFirstStart();
        }
        synchronized (core.lock) {
            // The generation and active chat are captured under the lock so that later steps,
            // which run outside it, can detect a change.
            if (core.state == 3 && core.cachedLogin != null) {
                if (!wasStarted) {
                    core.resumeRequested = true;
                }
                readyAlready = true;
            } else if (core.state == 6 && core.connection != null && core.credentials.token() != null) {
                if (!wasStarted) {
                    core.resumeRequested = true;
                }
                sessionId = core.generation;
                activeSession = core.activeChat;
            } else {
                return;
            }
        }
        if (readyAlready) {
            core.restart(new ResponseFrame(2));
            return;
        }
        // A negative captured generation takes the same restart path as the ready case.
        if (sessionId < 0L) {
            core.restart(new ResponseFrame(2));
            return;
        }

        if (activeSession != null) {
            ReadCursor cursor = core.cursors.startGeneration(
                    sessionId, activeSession.conversationId,
                    activeSession.stickToBottom);
            boolean stillValid;
            // The cursor was created outside the lock, so generation, state and active chat are
            // checked again. If any of them changed, the cursor is closed.
            synchronized (core.lock) {
                stillValid = core.generation == sessionId &&
                        core.state == 6 && core.activeChat == activeSession;
            }
            // Only attach the cursor if the session did not change meanwhile
            if (stillValid) {
                activeSession.attachView(cursor);
                // A failed refresh is ignored; the sync resume and scheduling below still run.
                try {
                    activeSession.refreshMessages();
                } catch (ProtocolException ignored) {
                }
            } else {
                cursor.close();
            }
        }

        core.sync.resume(sessionId);
        core.onResumed(new ResponseFrame(2), session2JustStarted);
        core.scheduleSync();
    }
}

/*
 * Handles the outcome of one request tied to a client generation and session. handleError decides
 * whether to issue a single token-refresh retry, and handleResponse folds the returned unread
 * counts into the home snapshot and notifies listeners. Both first check under client.lock that
 * the generation, state 6 and session argument still match the original, and drop stale results.
 * Sends and listener callbacks run only after the lock is released.
 */
package app.chat2;

import java.util.ArrayList;

import app.auth.User;
import app.session.SessionTask;

public final class TokenRetryCallback {
        public final ChatClient client;
        public final TimestampedItem original;

        public TokenRetryCallback(ChatClient client, TimestampedItem original) {
            this.client = client;
            this.original = original;
        }

        public final void handleError(ProtocolException error) {
            ChatClient _client = this.client;
            TokenRequest _retry = null;
            synchronized (_client.lock) {
                // Any mismatch means the result belongs to an older generation or a different
                // session, so it is dropped.
                if (client.generation != this.original.timestamp || client.state != 6 || client.activeSession == null ||
                    !((String) client.activeSession.argument).equals(((SessionTask) this.original.payload).argument)) return;
                // A retry starts only for an expired or invalid token when no retry has been
                // counted and no refresh is running. Any other outcome resets both fields, so the
                // counter never rises above 1.
                if ((error.code == ErrorCode.TOKEN_EXPIRED || error.code == ErrorCode.TOKEN_INVALID) &&
                    (client.tokenRetryCount == 0 && !client.tokenRefreshing)) {
                    client.tokenRetryCount = 1;
                    client.tokenRefreshing = true;
                    _retry = client.newTokenRequest(client.generation, ((User) client.activeSession.target).userId,
                                                    false, true, null, null, null, null);
                }
                else {
                    client.tokenRetryCount = 0;
                    client.tokenRefreshing = false;
                }
            }
            if (_retry == null) return;
            // The retry is sent after the lock is released.
            client.send(_retry);
        }

        public final void handleResponse(UnreadCounts unreadCount) {
            ArrayList _events;
            ConversationSession _session = null;
            ChatClient _client = this.client;
            String _conversationId;
            HomeSnapshot _state;
            boolean _changed;
            synchronized (_client.lock) {
                HomeSnapshot _base = client.homeStore.get();
                if (client.generation != this.original.timestamp || client.state != 6 || client.activeSession == null ||
                    _base == null || !((String) client.activeSession.argument).equals(((SessionTask) this.original.payload).argument)) return;
                client.tokenRetryCount = 0;
                client.tokenRefreshing = false;
                // The base snapshot, carrying the new counts, is applied at the original offset.
                // The result is stored before events are collected from its unread totals.
                ForwardResult _forward = client.applyHomeSnapshot(_base.withLimits(unreadCount), this.original.offset);
                _state = _forward.state;
                _changed = _forward.changed;
                client.homeStore.set(_state);
                _session = client.activeChat;
                _conversationId = ((User) client.activeSession.target).userId;
                _events = client.collectUnreadEvents(new UnreadCounts(_state.unreadMessages, _state.unreadNotices), false);
            }
            // The values were captured under the lock. After it is released, the snapshot is
            // published, the active chat is told, events are dispatched, and onHomeChanged runs
            // only when applyHomeSnapshot reported a change.
            client.publishHomeSnapshot(this.original.timestamp, _conversationId, _state);
            if (_session != null) _session.onHomeSnapshot(_state);
            client.dispatchEvents(_events);
            if (_changed) client.onHomeChanged();
        }
    }

/*
 * Reports the end of one GroupInfoFragment2 request stamped sessionId. Only while the owner's
 * pendingTime still equals that stamp does it clear pendingTime, and a null error then records the
 * stamp as seenTime; a stale stamp changes nothing.
 */
package app.ui;

import app.chat2.ErrorCallback;
import app.chat2.ProtocolException;

public final class SessionCallback implements ErrorCallback {
    public final GroupInfoFragment2 owner;
    public final long sessionId;

    public SessionCallback(GroupInfoFragment2 owner, long sessionId) {
        this.owner = owner;
        this.sessionId = sessionId;
    }

    @Override
    public void onError(ProtocolException error) {
        GroupInfoFragment2 owner = this.owner;
        if (owner.pendingTime == sessionId) {
            owner.pendingTime = 0L;
            if (error == null) {
                owner.seenTime = sessionId;
            }
        }
    }
}

/*
 * Carries one finished request result to its target and acts on it according to kind. Kinds 0 and
 * 2 apply a CallSnapshot to the owner's CallSession and call back with a null error. Kinds 1 and 3
 * report a ProtocolException under "call.start" or "call.receive" and pass it to the callback. Any
 * other kind starts playback on an AudioPlayer2. Since every field is typed Object, the casts in
 * run only succeed when kind matches the objects given to the constructor.
 */
package app.chat2;

import android.net.Uri;

import java.io.File;

import app.auth.ActionCallback;
import app.auth.CallbackWrapper;
import app.dispatch.CallResultTask;
import app.ui.AudioPlayer2;

/**
 * Delivers a finished request on the target thread; kinds 0–3 update a CallSession, and any other
 * kind starts voice playback.
 */
public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final int requestId;
    public final Object payload;
    public final Object callback;

    /**
     * @param owner the dispatch target; which concrete type depends on {@code kind}
     *     (CallResultTask or VoicePlayer)
     * @param callback an {@link app.auth.ActionCallback}, {@link app.auth.CallbackWrapper},
     *     or {@link java.io.File} depending on {@code kind}
     */
    public DispatchTask(Object owner, int requestId, Object payload, Object callback, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.requestId = requestId;
        this.payload = payload;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                CallSession session = ((CallResultTask) owner).session;
                // A result is applied only while its requestId still equals the session's
                // generation. For example, requestId 3 against generation 4 does nothing:
                // pendingCancel is left as is and no callback fires.
                if (requestId == session.generation) {
                    // The request has finished, so its pending cancel handle is cleared before the
                    // outcome is delivered.
                    session.pendingCancel = null;
                    CallSession.applySnapshot(session, (CallSnapshot) payload);
                    ((ActionCallback) callback).onError(null);
                }
                return;
            }
            case 1: {
                CallSession session = ((CallResultTask) owner).session;
                if (requestId == session.generation) {
                    session.pendingCancel = null;
                    ProtocolException error = (ProtocolException) payload;
                    // The call differs from case 3 only in the operation name; the ActionCallback
                    // then receives the same error object.
                    session.reportError(error, "call.start", false);
                    ((ActionCallback) callback).onError(error);
                }
                return;
            }
            case 2: {
                CallSession session = ((CallResultTask) owner).session;
                if (requestId == session.generation) {
                    session.pendingCancel = null;
                    CallSession.applySnapshot(session, (CallSnapshot) payload);
                    ((CallbackWrapper) callback).onError(null);
                }
                return;
            }
            case 3: {
                CallSession session = ((CallResultTask) owner).session;
                if (requestId == session.generation) {
                    session.pendingCancel = null;
                    ProtocolException error = (ProtocolException) payload;
                    session.reportError(error, "call.receive", false);
                    ((CallbackWrapper) callback).onError(error);
                }
                return;
            }
            default: {
                AudioPlayer2 player = (AudioPlayer2) owner;
                // In this kind the callback slot holds a File, which is turned into a file Uri,
                // and payload is the String passed along with requestId.
                Uri uri = Uri.fromFile((File) callback);
                player.startPlayback(requestId, (String) payload, uri);
                return;
            }
        }
    }
}

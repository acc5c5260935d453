package app.session;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.chat2.ForwardCallback;

/**
 * One running forward of a message to its targets, with the note sent after it. ForwardSession
 * fills in the outcomes under its lock: a target's conversation id enters `completedIds` once,
 * together with its entry in `succeeded` or `failures` (TargetError).
 */
public final class ForwardBatch {
    public final List targets;
    /** The trimmed note, or null when no note follows the message. */
    public final String text;
    /** Told the summary (or the failure that closed the session) on the main thread. */
    public final ForwardCallback callback;
    public final ArrayList succeeded = new ArrayList();
    public final ArrayList failures = new ArrayList();
    public final HashSet completedIds = new HashSet();

    public ForwardBatch(List targets, String text, ForwardCallback callback) {
        this.targets = targets;
        this.text = text;
        this.callback = callback;
    }
}

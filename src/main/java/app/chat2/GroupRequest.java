package app.chat2;

import app.callbacks.LifecycleResultCallback;
import app.media.codec.MemberMuteListener;
import app.ui.TypedDelegate;

/**
 * One group operation of a GroupProfileSession while the client has it in flight (a slot): the
 * session it belongs to, the operation (GroupProfileSession op codes: 2 reload, 3..5 profile text,
 * 6 avatar, 8/9 member add/remove, 10 admins, 11 mute-all, 12 join approval, 13 member mute,
 * 14/15 leave/dissolve) and the listener its result goes to. Only the listener of its own kind is
 * set; the completions read that one.
 */
public final class GroupRequest {
    /** The client's id for the slot; completions report the new group state under it. */
    public final long localId;
    public final GroupProfileSession content;
    public final int type;
    /** Member operations: 8 add or 9 remove. */
    public final int memberAction;
    /** Profile, avatar, mute-all and join-approval results. */
    public final ResultCallback3 errorListener;
    public final ResultCallback3 memberCallback;
    public final ResultCallback3 invitationCallback;
    public final TypedDelegate adminCallback;
    public final MemberMuteListener muteCallback;
    public final LifecycleResultCallback lifecycleCallback;

    public GroupRequest(long localId, GroupProfileSession content, int type, int memberAction,
            ResultCallback3 errorListener, ResultCallback3 memberCallback, ResultCallback3 invitationCallback,
            TypedDelegate adminCallback, MemberMuteListener muteCallback, LifecycleResultCallback lifecycleCallback) {
        this.localId = localId;
        this.content = content;
        this.type = type;
        this.memberAction = memberAction;
        this.errorListener = errorListener;
        this.memberCallback = memberCallback;
        this.invitationCallback = invitationCallback;
        this.adminCallback = adminCallback;
        this.muteCallback = muteCallback;
        this.lifecycleCallback = lifecycleCallback;
    }
}
